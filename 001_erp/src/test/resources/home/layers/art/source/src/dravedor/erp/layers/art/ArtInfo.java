package dravedor.erp.layers.art;

/**
 * Note of the art layer.
 */
public class ArtInfo {
}
