package com.valdanor.pinduoduo.arch.vita.component;

/**
 * Component id, version and whether its sos are laid out flat: one installed build.
 */
public class CompKey extends ComponentKey {
    private final boolean flatSo;

    public CompKey(String compId, String version, boolean flatSo) {
        super(compId, version);
        this.flatSo = flatSo;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && flatSo == ((CompKey) o).flatSo;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (flatSo ? 1 : 0);
    }
}
