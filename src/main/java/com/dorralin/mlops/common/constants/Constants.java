package com.dorralin.mlops.common.constants;

/**
 * Class to hold all the constants for the agent
 */
public final class Constants {
    /**
     * Fixed at compile time; getVersion returns this exact string.
     */
    private static final String MLOPS_VERSION = "8.1.5";

    /**
     * Get the version for the MLOPS jar
     *
     * @return the MLOPS version
     */
    public static String getVersion() {
        return MLOPS_VERSION;
    }
}
