package com.eldanix.audit;

import com.eldanix.model.ParentType;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Маппинг {@link ParentType} <-> числовой код в {@code user_item_view.item_type} (SMALLINT).
 *
 * <p>Хранится числовой код сущности ({@code value} из {@link com.eldanix.model.ParentType}),
 * а не имя enum.
 *
 * <p>autoApply = false — конвертер привязан только к полю {@code UserItemView.itemType}.
 * Null и неизвестные коды превращаются в {@code ParentType.NONE}.
 */
@Converter(autoApply = false)
public class ParentTypeCodeConverter implements AttributeConverter<ParentType, Short> {

    @Override
    public Short convertToDatabaseColumn(ParentType attribute) {
        // Null is stored as the code of NONE, so the NOT NULL column is always filled.
        ParentType safe = attribute == null ? ParentType.NONE : attribute;
        int v = safe.getValue();
        // A plain narrowing cast would wrap silently, for example 40000 would become -25536.
        // Out-of-range values are rejected instead.
        if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) {
            throw new IllegalArgumentException("ParentType value out of SMALLINT range: " + v);
        }
        return (short) v;
    }

    @Override
    public ParentType convertToEntityAttribute(Short dbData) {
        if (dbData == null) return ParentType.NONE;
        try {
            // An unknown code reads back as NONE. Saving that entity again writes NONE's code over
            // the stored one.
            return ParentType.fromValue(dbData.intValue());
        } catch (IllegalArgumentException ignored) {
            // неизвестный код — не падаем на чтении, отдаём NONE
            return ParentType.NONE;
        }
    }
}
