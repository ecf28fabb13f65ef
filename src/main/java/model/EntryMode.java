package model;

/**
 * Enumerates four entry mode values: MANUAL and three short codes.
 */
public enum EntryMode {
    MANUAL,
    C,
    S,
    CL;
}
