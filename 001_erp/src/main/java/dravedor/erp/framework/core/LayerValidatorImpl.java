/*
 * Checks a layer name in two steps: it must be exactly three lowercase ASCII letters, and it must
 * then exist in the layer chain; either failure throws a WARN-type ERPException.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

public class LayerValidatorImpl implements LayerValidator {

	public LayerValidatorImpl() {
	}

	@Override
	public void validate(String layer) {
		if ((layer == null) || layer.trim().equals("") || (layer.length() != 3) || !layer.matches("^[a-z]{3}$")) {
			throw new ERPException(ERPExceptionType.WARN, "层名只能由小写字母组成，且只能为3位！");
		}

		if (!ObjectContainer.getInstance(LayerDefinationManager.class).layerExists(layer)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层%s不是合法的层，不存在于当前的层链中！", layer));
		}
	}

}
