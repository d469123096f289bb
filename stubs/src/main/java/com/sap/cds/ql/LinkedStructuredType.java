/* Stand-in for the framework's entity reference builder linked to the data type of its rows. */
package com.sap.cds.ql;

import com.sap.cds.CdsData;

public interface LinkedStructuredType<D extends CdsData, T extends LinkedStructuredType<D, T>> extends StructuredType<T> {

	Class<D> getCdsDataClass();

}
