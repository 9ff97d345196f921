/*
 * Supplies the core and optional experiment APIs that AbTestManager forwards every lookup to.
 */
package com.valdanor.core.abtest.provider;

import com.valdanor.core.ab.api.AbTestApi;
import com.valdanor.core.ab.api.OptionalAbTestApi;

public interface AbTestProvider {
    AbTestApi ab();

    OptionalAbTestApi optional();
}
