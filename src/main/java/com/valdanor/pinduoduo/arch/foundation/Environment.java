package com.valdanor.pinduoduo.arch.foundation;

public interface Environment {

    Environment setEnv(Type env);

    boolean isProd();

    Type current();

    enum Type {
        TEST,
        PROD;

        public boolean isProd() {
            return this == PROD;
        }
    }
}
