/*
 * Hibernate SQLite dialect that declares no sequence support, so Hibernate neither generates
 * sequence SQL nor reads sequence metadata from the database.
 */
package com.eldanix.db;

import org.hibernate.community.dialect.SQLiteDialect;
import org.hibernate.dialect.sequence.NoSequenceSupport;
import org.hibernate.dialect.sequence.SequenceSupport;
import org.hibernate.tool.schema.extract.internal.SequenceInformationExtractorNoOpImpl;
import org.hibernate.tool.schema.extract.spi.SequenceInformationExtractor;

/** SQLite without sequences. */
public class LayersSqliteDialect extends SQLiteDialect {

	/**
	 * Reports that the database has no sequences.
	 */
	@Override
	public SequenceSupport getSequenceSupport() {
		return NoSequenceSupport.INSTANCE;
	}

	/**
	 * The no-op extractor returns no sequence information, so schema tooling skips reading
	 * sequences.
	 */
	@Override
	public SequenceInformationExtractor getSequenceInformationExtractor() {
		return SequenceInformationExtractorNoOpImpl.INSTANCE;
	}
}
