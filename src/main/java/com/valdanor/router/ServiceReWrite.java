package com.valdanor.router;

public interface ServiceReWrite {
    /**
     * @return the class name to create for the service route, or null to keep className
     */
    String rewrite(String type, String className);
}
