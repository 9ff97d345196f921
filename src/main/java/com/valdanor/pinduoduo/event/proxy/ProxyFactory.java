/*
 * Builds a dynamic proxy for an interface whose every method returns the zero value of a primitive
 * return type, or null for any other return type.
 */
package com.valdanor.pinduoduo.event.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ProxyFactory {


    /**
     * 为某个接口创建一个默认代理类，所有方法调用返回默认值
     * @param iface 接口类型
     * @param <T> 类型参数
     * @return 代理对象
     */
    public static <T> T createDefaultProxy(Class<T> iface) {
        //处理器
        InvocationHandler invocationHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                //method是要调用的方法
                //args是方法的参数
                switch (method.getReturnType().getName()) {
                    case "int":
                        return 0;
                    case "float":
                        return 0f;
                    case "boolean":
                        return false;
                    case "char":
                        return '\0';
                    case "short":
                        return (short)0;
                    case "long":
                        return 0L;
                    case "byte":
                        return (byte) 0;
                    case "double":
                        return 0.0d;
                    default:
                        return null;
                }
            }
        };

        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface}, invocationHandler);
    }

}
