/*
 * Keeps customer cards per workspace, matched by normalized phone or, when no phone is given, by a
 * single matching e-mail, and updates them from booking data and manual edits.
 * BookingService.confirm calls findOrCreate. rememberLang stores a language taken from the first
 * Accept-Language entry. The read methods look cards up by id, by phone or by text.
 */
package com.eldanix.booking;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Сервис с клиентами
 */
@Service
@Profile("server")
public class CustomerService {

    private final CustomerRepository customers;

    public CustomerService(CustomerRepository customers) {
        this.customers = customers;
    }

    /**
     * Ключ карточки — телефон в одной workspace.
     */
    @Transactional
    public Customer findOrCreate(UUID workspaceId, String rawName, String rawPhone, String rawEmail) {
        String phone = Customer.normalizePhone(rawPhone);
        String email = Customer.normalizeEmail(rawEmail);
        String name = rawName == null || rawName.isBlank() ? null : rawName.trim();
        Date now = new Date();

        // Without a normalized phone, no phone lookup happens.
        Optional<Customer> existing = phone == null
                ? Optional.empty()
                : customers.findByWorkspaceIdAndPhone(workspaceId, phone);

        // E-mail is tried only when no phone was given, and only a single match counts. Zero
        // matches, or two or more, lead to a new card; a phone with no matching card also leads to
        // a new card.
        if (existing.isEmpty() && phone == null && email != null) {
            List<Customer> byEmail = customers.findByWorkspaceIdAndEmail(workspaceId, email);
            if (byEmail.size() == 1) {
                existing = Optional.of(byEmail.get(0));
            }
        }

        if (existing.isPresent()) {
            Customer customer = existing.get();
            // An e-mail only fills an empty field, so a stored e-mail is never replaced here.
            if (name != null) customer.setName(name); // держим самое свежее имя
            if (email != null && customer.getEmail() == null) customer.setEmail(email);
            customer.setUpdatedAt(now);
            return customers.save(customer);
        }
        // Name, phone and e-mail may each be null on a new card; for example, a submission with
        // only an e-mail creates a card with no phone.
        return customers.save(Customer.builder()
                .id(UUID.randomUUID())
                .workspaceId(workspaceId)
                .name(name)
                .phone(phone)
                .email(email)
                .createdAt(now)
                .updatedAt(now)
                .build());
    }

    /** Запомнить язык переписки клиента из 'Accept-Language'. Пишем, только если язык изменился. */
    @Transactional
    public void rememberLang(UUID customerId, String acceptLanguage) {
        if (customerId == null || acceptLanguage == null || acceptLanguage.isBlank()) {
            return;
        }
        // Takes the first language range and drops its quality weight; for example, "de-CH;q=0.9,
        // en" gives "de-CH". An empty or wildcard first entry stores nothing.
        String langTag = acceptLanguage.split(",")[0].split(";")[0].trim();
        if (langTag.isEmpty() || langTag.equals("*")) {
            return;
        }
        String lang = AppointmentReminderLetter.lang(langTag);
        // Saves only when the mapped language differs from the stored one; an unknown customer id
        // is ignored.
        customers.findById(customerId)
                .filter(customer -> !lang.equals(customer.getLang()))
                .ifPresent(customer -> {
                    customer.setLang(lang);
                    customers.save(customer);
                });
    }

    /** Карточки клиентов по id одним запросом к БД. */
    @Transactional(readOnly = true)
    public Map<UUID, Customer> byIds(List<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return Map.of();
        }
        Map<UUID, Customer> result = new LinkedHashMap<>();
        // Ids with no card are absent from the map, and duplicate ids collapse to one entry.
        for (Customer customer : customers.findAllById(ids)) {
            result.put(customer.getId(), customer);
        }
        return result;
    }

    /** Найти карточку по телефону */
    @Transactional(readOnly = true)
    public Optional<Customer> byPhone(UUID workspaceId, String rawPhone) {
        String phone = Customer.normalizePhone(rawPhone);
        if (phone == null) return Optional.empty();
        return customers.findByWorkspaceIdAndPhone(workspaceId, phone);
    }

    @Transactional(readOnly = true)
    public List<Customer> search(UUID workspaceId, String query, int limit) {
        if (query == null || query.isBlank()) {
            return List.of();
        }
        // The query is lower-cased and wrapped for a contains match. The page size is clamped to
        // 1..100; for example, limit 0 gives 1 and limit 500 gives 100.
        String needle = "%" + query.trim().toLowerCase(Locale.ROOT) + "%";
        return customers.search(workspaceId, needle, PageRequest.of(0, Math.max(1, Math.min(100, limit))));
    }

    /** Ручная правка карточки. Поле, переданное как {@code null}, не меняется. */
    @Transactional
    public Customer update(UUID customerId, String name, String email, String notes) {
        // An unknown id throws NoSuchElementException.
        Customer customer = customers.findById(customerId).orElseThrow();
        // A blank name or blank notes clear the field to null; e-mail goes through the same
        // normalization as in findOrCreate.
        if (name != null) customer.setName(name.isBlank() ? null : name.trim());
        if (email != null) customer.setEmail(Customer.normalizeEmail(email));
        if (notes != null) customer.setNotes(notes.isBlank() ? null : notes);
        customer.setUpdatedAt(new Date());
        return customers.save(customer);
    }
}
