/*
 * Empty package-private base class that ConfigKv extends; it declares no members.
 */
package com.valdanor.pinduoduo.arch.config.mango.provider;

class BaseConfigProvider {
}
