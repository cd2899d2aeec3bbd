package com.eldanix.aigate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Double-entry ledger: every operation is a set of debit and credit legs that must balance.
 * Operations are never changed; they are cancelled by a mirrored operation.
 */
@Slf4j
@Service
public class AiLedger {
	
	private final AiLedgerEntryRepository entries;
	
	public AiLedger(AiLedgerEntryRepository entries) {
		this.entries = entries;
	}
	
	/** One side of an operation on a single account. */
	public record Leg(String account, UUID accountRef, String direction, long amountMicroUsd) {
		
		public static Leg debit(String account, UUID ref, long amount) {
			return new Leg(account, ref, "DEBIT", amount);
		}
		
		public static Leg credit(String account, UUID ref, long amount) {
			return new Leg(account, ref, "CREDIT", amount);
		}
	}
	
	/**
	 * True when no leg is negative and debits equal credits with a positive total.
	 */
	static boolean balances(List<Leg> legs) {
		// An empty operation is rejected. The debit > 0 check below also rejects operations whose
		// legs are all zero.
		if (legs == null || legs.isEmpty()) {
			return false;
		}
		long debit = 0;
		long credit = 0;
		for (Leg leg : legs) {
			if (leg.amountMicroUsd() < 0) {
				return false;
			}
			// Any direction other than "DEBIT" is counted as a credit.
			if ("DEBIT".equals(leg.direction())) {
				debit += leg.amountMicroUsd();
			} else {
				credit += leg.amountMicroUsd();
			}
		}
		// Example: a debit of 1_000 with credits of 700 and 300 balances. A debit of 1_000 with a
		// credit of 900 does not.
		return debit == credit && debit > 0;
	}
	
	/**
	 * Writes the legs as one operation in its own transaction and returns the operation id.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public UUID post(String operationType, String objectType, UUID objectId, List<Leg> legs) {
		// Checked before anything is written, so an unbalanced operation leaves no rows.
		// REQUIRES_NEW commits these rows on their own, so a later rollback of the caller does not
		// remove them.
		if (!balances(legs)) {
			throw new IllegalArgumentException("\u041f\u0440\u043e\u0432\u043e\u0434\u043a\u0430 \u043d\u0435 \u0441\u0445\u043e\u0434\u0438\u0442\u0441\u044f: \u0441\u0443\u043c\u043c\u0430 \u0434\u0435\u0431\u0435\u0442\u043e\u0432 \u0434\u043e\u043b\u0436\u043d\u0430 "
					+ "\u0440\u0430\u0432\u043d\u044f\u0442\u044c\u0441\u044f \u0441\u0443\u043c\u043c\u0435 \u043a\u0440\u0435\u0434\u0438\u0442\u043e\u0432");
		}
		// All legs share one operation id and one timestamp, so the operation can be read back as
		// a unit.
		UUID operationId = UUID.randomUUID();
		Date now = new Date();
		List<AiLedgerEntry> rows = new ArrayList<>();
		for (Leg leg : legs) {
			AiLedgerEntry row = new AiLedgerEntry();
			row.setId(UUID.randomUUID());
			row.setOperationId(operationId);
			row.setAccount(leg.account());
			row.setAccountRef(leg.accountRef());
			row.setDirection(leg.direction());
			row.setAmountMicroUsd(leg.amountMicroUsd());
			row.setOperationType(operationType);
			row.setObjectType(objectType);
			row.setObjectId(objectId);
			row.setEffectiveAt(now);
			row.setCreatedAt(now);
			rows.add(row);
		}
		entries.saveAll(rows);
		return operationId;
	}
	
	/**
	 * Cancels an operation by posting its legs with opposite directions, each linked to the
	 * original entry, and returns the id of the reversing operation.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public UUID reverse(UUID operationId, String reason) {
		// Runs in its own transaction too. The reversal stays committed even if the caller later
		// rolls back.
		List<AiLedgerEntry> original = entries.findByOperationId(operationId);
		if (original.isEmpty()) {
			throw new IllegalArgumentException("\u0422\u0430\u043a\u043e\u0439 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438 "
					+ "\u0432 \u0436\u0443\u0440\u043d\u0430\u043b\u0435 \u043d\u0435\u0442");
		}
		UUID reversalId = UUID.randomUUID();
		Date now = new Date();
		List<AiLedgerEntry> rows = new ArrayList<>();
		for (AiLedgerEntry source : original) {
			AiLedgerEntry row = new AiLedgerEntry();
			row.setId(UUID.randomUUID());
			row.setOperationId(reversalId);
			row.setAccount(source.getAccount());
			row.setAccountRef(source.getAccountRef());
			// Flipping each direction while keeping the amounts gives a reversal that balances
			// exactly as the original did.
			row.setDirection("DEBIT".equals(source.getDirection())
					? "CREDIT" : "DEBIT");
			row.setAmountMicroUsd(source.getAmountMicroUsd());
			row.setOperationType(source.getOperationType());
			row.setObjectType(source.getObjectType());
			row.setObjectId(source.getObjectId());
			// Links each new row to the entry it cancels. The original rows are left unchanged.
			row.setReversalOf(source.getId());
			// The reversal takes effect now, not at the original operation's time.
			row.setEffectiveAt(now);
			row.setCreatedAt(now);
			rows.add(row);
		}
		entries.saveAll(rows);
		log.info("ai-gate: \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u044f {} \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430 \u043e\u0431\u0440\u0430\u0442\u043d\u043e\u0439 \u043f\u0440\u043e\u0432\u043e\u0434\u043a\u043e\u0439, "
				+ "\u043f\u0440\u0438\u0447\u0438\u043d\u0430: {}", operationId, reason);
		return reversalId;
	}
	
	public long balanceOf(String account, UUID ref) {
		return entries.balanceOf(account, ref);
	}
	
	/** Total debits minus total credits over the whole ledger; zero when it is consistent. */
	public long imbalance() {
		// Each operation written by post or reverse adds equal debits and credits, so neither call
		// changes this value.
		return entries.totalDebit() - entries.totalCredit();
	}
	
	/** The 200 most recent entries. */
	public List<AiLedgerEntry> recent() {
		return entries.findTop200ByOrderByCreatedAtDesc();
	}
}
