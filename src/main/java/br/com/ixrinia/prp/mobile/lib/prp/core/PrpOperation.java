/*
 * Pairs each flow operation with the broadcast action string that PrpLibCore filters on and an
 * integer code; getBy and getByInt find an operation by either value with a linear scan.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

enum PrpOperation {
	
	START("br.vtx.prp.operation.start", 0),
	STOP("br.vtx.prp.operation.stop", 1),
	UPLOAD_FILE("br.vtx.prp.operation.uploadfile", 2),
	V2_STATUS("br.vtx.prp.operation.v2.status", 3);
	
	private final String _value;
	private final int _intValue;
	
	PrpOperation(String value, int intValue) {
    	_value = value;
    	_intValue = intValue;
    }
    
    String value() {
        return _value;
    }
    
    int intValue() {
        return _intValue;
    }
    
    /**
     * Returns null when no action string matches, including for a null value.
     */
    static PrpOperation getBy(String value) {
    	for (PrpOperation v : PrpOperation.values()) {
			if (v.value().equals(value)) {
				return v;
			}
		}
		return null;
    }
    
    static PrpOperation getByInt(int intValue) {
    	for (PrpOperation v : PrpOperation.values()) {
			if (v.intValue() == intValue) {
				return v;
			}
		}
		return null;
    }
	
}
