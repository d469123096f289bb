/* Stand-in for the framework's insert and upsert builders: a target entity and the entries to write. */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.Modifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class InsertBuilder<B> extends Tokens.Tok implements CqnStatement {

	private final String kind;
	private final CqnStructuredTypeRef ref;
	private final List<Map<String, Object>> entries = new ArrayList<>();

	private InsertBuilder(String kind, CqnStructuredTypeRef ref) {
		this.kind = kind;
		this.ref = ref;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	public List<Map<String, Object>> entries() {
		return entries;
	}

	@SuppressWarnings("unchecked")
	public B entry(Map<String, ?> entry) {
		entries.add(new LinkedHashMap<>(entry));
		return (B) this;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		ref.accept(visitor);
	}

	@Override
	public Object json() {
		return Tokens.map(kind, Tokens.map("into", ((Tokens.Tok) ref).json(), "entries", Tokens.value(entries)));
	}

	@Override
	public CqnToken copy(Modifier modifier) {
		InsertBuilder<?> copy = this instanceof Insert ? new Ins(ref) : new Ups(ref);
		entries.forEach(e -> copy.entries.add(modifier.data(e)));
		return copy;
	}

	public static final class Ins extends InsertBuilder<Insert> implements Insert {

		public Ins(CqnStructuredTypeRef ref) {
			super("INSERT", ref);
		}
	}

	public static final class Ups extends InsertBuilder<Upsert> implements Upsert {

		public Ups(CqnStructuredTypeRef ref) {
			super("UPSERT", ref);
		}
	}

}
