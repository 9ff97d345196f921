/*
 * Lazily creates one shared SecureInterface on the first getInstance call; the only implementation
 * built here returns an empty string for every position.
 */
package com.valdanor.pinduoduo.secure_interface;

public class SecureInterfaceHolder {

    static class EmptySecureInterface implements SecureInterface {

        @Override
        public String getSecureValue(int position) {
            return "";
        }
    }

    private static SecureInterface instance = null;


    private static SecureInterface createInstance() {
        return new EmptySecureInterface();
    }

    public static SecureInterface getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

}
