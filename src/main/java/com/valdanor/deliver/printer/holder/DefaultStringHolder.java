/*
 * Adds nothing to StringHolder; a row type binding a plain String.
 */
package com.valdanor.deliver.printer.holder;

import android.view.View;

public class DefaultStringHolder extends StringHolder {
    public DefaultStringHolder(View itemView) {
        super(itemView);
    }
}
