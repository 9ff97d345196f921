/*
 * Base holder for a component's enabled flag, component id and vita name, which subclasses fill in
 * when they load their own settings.
 */
package meco.web;

public abstract class CompConfigBase {

    /**
     * Protected so subclasses can read it; no getter is defined here.
     */
    protected boolean enabled;
    private String vitaName;
    private String componentId;

    public void setComponentId(String componetId) {
        this.componentId = componetId;
    }

    public void setVitaName(String vitaName) {
        this.vitaName = vitaName;
    }

    public String getComponentId() {
        return this.componentId;
    }

    public String getVitaName() {
        return this.vitaName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
