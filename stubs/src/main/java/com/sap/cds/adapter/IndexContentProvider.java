/* Stand-in for the framework's index page section: a title and the content it writes. */
package com.sap.cds.adapter;

import java.io.PrintWriter;

public interface IndexContentProvider {

	String getSectionTitle();

	void writeContent(PrintWriter writer, String contextPath);

}
