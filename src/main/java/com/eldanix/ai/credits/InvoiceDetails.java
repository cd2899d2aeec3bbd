/*
 * Immutable carrier of five string fields for invoice details, with no checks.
 */
package com.eldanix.ai.credits;

public record InvoiceDetails(String name, String inn, String kpp, String address, String email) {
}
