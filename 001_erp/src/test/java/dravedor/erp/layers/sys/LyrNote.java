package dravedor.erp.layers.sys;

/** A sys layer class that the art layer overrides. */
public class LyrNote {
}
