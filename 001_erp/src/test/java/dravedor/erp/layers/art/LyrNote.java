package dravedor.erp.layers.art;

/** Overrides the sys layer's LyrNote. */
public class LyrNote extends dravedor.erp.layers.sys.LyrNote {
}
