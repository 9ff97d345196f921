/*
 * Holds a Serializable reply whose data object carries a printer's print settings as plain getter
 * and setter pairs. These are template, reverse and logo values as ints, custom, horizontal and
 * vertical offsets, and a printer name.
 */
package com.valdanor.deliver.printer.enitiy;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.io.Serializable;

public class PrinterInfoResponse  extends BaseHttpEntity implements Serializable {

    /**
     * Stays null until the reply is filled in, so callers must check it before reading any
     * setting.
     */
    public PrinterInfoData data;

    public static class PrinterInfoData implements Serializable{

        private int print_template;

        private int print_reverse;

        private int print_logo;

        private int custom_offset;

        private int horizontal_offset;//横向偏移

        private int vertical_offset;//纵向偏移

        private String printer_name;

        public int getPrint_template() {
            return print_template;
        }

        public void setPrint_template(int print_template) {
            this.print_template = print_template;
        }

        public int getPrint_reverse() {
            return print_reverse;
        }

        public void setPrint_reverse(int print_reverse) {
            this.print_reverse = print_reverse;
        }

        public int getPrint_logo() {
            return print_logo;
        }

        public void setPrint_logo(int print_logo) {
            this.print_logo = print_logo;
        }

        public int getCustom_offset() {
            return custom_offset;
        }

        public void setCustom_offset(int custom_offset) {
            this.custom_offset = custom_offset;
        }

        public int getHorizontal_offset() {
            return horizontal_offset;
        }

        public void setHorizontal_offset(int horizontal_offset) {
            this.horizontal_offset = horizontal_offset;
        }

        public int getVertical_offset() {
            return vertical_offset;
        }

        public void setVertical_offset(int vertical_offset) {
            this.vertical_offset = vertical_offset;
        }

        public String getPrinter_name() {
            return printer_name;
        }

        public void setPrinter_name(String printer_name) {
            this.printer_name = printer_name;
        }
    }
}
