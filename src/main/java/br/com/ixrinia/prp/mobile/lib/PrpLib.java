package br.com.ixrinia.prp.mobile.lib;

import br.com.ixrinia.prp.mobile.lib.prp.core.PrpLibCore;

/**
 * This class wraps all operation for a Prp flow
 */
public class PrpLib extends PrpLibCore {

}
