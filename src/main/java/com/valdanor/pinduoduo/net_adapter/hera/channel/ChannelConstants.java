/*
 * Defines the network channel kinds as enum constants, each carrying a fixed numeric string code
 * and a two-letter label read through getters.
 */
package com.valdanor.pinduoduo.net_adapter.hera.channel;

public class ChannelConstants {
    private static final Object lockFirst = new Object();
    private static final Object lockSecond = new Object();

    public enum ChannelType {
        /**
         * Codes run from 1 to 4 in declaration order, and nothing here maps a code back to its
         * constant.
         */
        titan("1", "TI"), pnet("2", "PN"), okhttp("3", "OK"), enhanceNet("4", "EN");

        private final String code;
        private final String label;

        ChannelType(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
