/*
 * Wraps a raw Vector as an ordered list of untyped values that extended API calls take as
 * arguments and return as results.
 */
package com.talrifen;

import java.util.Vector;

public class TalrifenExAPIVariantArray {
	public Vector variants = null;

	public TalrifenExAPIVariantArray() {
		variants = new Vector();
	}

	public void addVariant(Object object) {
		variants.addElement(object);
	}

	public int getSize() {
		return variants.size();
	}

	public Object getVariantAt(int idx) {
		return variants.elementAt(idx);
	}

	public void test() {
	}
}
