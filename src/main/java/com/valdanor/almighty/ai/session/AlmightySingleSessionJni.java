/*
 * Adds a string-taking native registration call to the common session natives.
 */
package com.valdanor.almighty.ai.session;

public class AlmightySingleSessionJni extends AlmightyCommonSessionJni {
    protected native boolean onRegister(String objStr);
}
