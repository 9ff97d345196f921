/*
 * Routes each logging callback of the d_2.b_2 interface to Logger2. The three-argument a goes to
 * error level with the exception, the two-argument a to debug, b to verbose and c to info.
 */
package com.valdanor.basiccomponent.iris;

import am_okdownload.core.d_2;

import com.valdanor.core.log.Logger2;

public class IrisLogAdapter implements d_2.b_2 {

    @Override
    public void a(String _tag, String _msg, Exception _e) {
        Logger2.e(_tag, _msg, _e);
    }

    @Override
    public void a(String _tag, String _msg) {
        Logger2.d(_tag, _msg);
    }

    @Override
    public void b(String _tag, String _msg) {
        Logger2.verbose(_tag, _msg);
    }

    @Override
    public void c(String _tag, String _msg) {
        Logger2.info(_tag, _msg);
    }
}
