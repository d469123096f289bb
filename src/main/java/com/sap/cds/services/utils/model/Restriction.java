package com.sap.cds.services.utils.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The privileges that the restriction annotations (@restrict, @requires) of a model element grant.
 */
public class Restriction {

	private final List<Privilege> privileges = new ArrayList<>();

	public Restriction addPrivilege(Privilege privilege) {
		privileges.add(privilege);
		return this;
	}

	public Stream<Privilege> privileges() {
		return privileges.stream();
	}

}
