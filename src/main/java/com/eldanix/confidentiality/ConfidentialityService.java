package com.eldanix.confidentiality;

import com.eldanix.model.ParentType;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Источник правды о том, как объекту выставлена метка конфиденциальности.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ConfidentialityService {

    private final ItemConfidentialityRepository repository;

    /**
     * Метка объекта: явная, если выставлена, иначе уровень по умолчанию.
     */
    public ConfidentialityLevel levelOf(ParentType itemType, UUID itemId) {
        // A null type or id yields the default level without querying the repository.
        if (itemType == null || itemId == null) {
            return ConfidentialityLevel.defaultLevel();
        }
        return repository.findByItemTypeAndItemId(itemType, itemId)
                .map(ItemConfidentiality::getLevel)
                .orElseGet(ConfidentialityLevel::defaultLevel);
    }

    /**
     * Явная метка, или пусто, если объект не помечен.
     */
    public Optional<ConfidentialityLevel> explicitLevel(ParentType itemType, UUID itemId) {
        return find(itemType, itemId).map(ItemConfidentiality::getLevel);
    }

    /**
     * Разрешена ли публичная ссылка. Объект без явной метки получает уровень по умолчанию.
     */
    public boolean allowsPublicLink(ParentType itemType, UUID itemId) {
        return levelOf(itemType, itemId).allowsPublicLink();
    }

    /** Разрешена ли запись. Объект без явной метки получает уровень по умолчанию. */
    public boolean allowsRecording(ParentType itemType, UUID itemId) {
        return levelOf(itemType, itemId).allowsRecording();
    }

    /** Разрешена ли обработка внешней нейросетью. */
    public boolean allowsExternalProcessing(ParentType itemType, UUID itemId) {
        return levelOf(itemType, itemId).allowsExternalProcessing();
    }

    public Optional<ItemConfidentiality> find(ParentType itemType, UUID itemId) {
        // A null type or id yields empty without querying the repository.
        if (itemType == null || itemId == null) {
            return Optional.empty();
        }
        return repository.findByItemTypeAndItemId(itemType, itemId);
    }

    /**
     * Выставить метку и записать в журнал, кто и как изменил уровень.
     */
    @Transactional
    public ItemConfidentiality setLevel(ParentType itemType, UUID itemId,
                                        ConfidentialityLevel level, UUID actorId, String reason) {
        // Upsert: an existing mark for the item is updated in place, otherwise a new one is
        // created. The find and the save run in one transaction.
        Optional<ItemConfidentiality> existing = repository.findByItemTypeAndItemId(itemType, itemId);
        ItemConfidentiality mark = existing
                .orElseGet(() -> {
                    ItemConfidentiality fresh = new ItemConfidentiality();
                    fresh.setItemType(itemType);
                    fresh.setItemId(itemId);
                    return fresh;
                });

        // A mark that has not been stored yet shows no previous level in the log.
        ConfidentialityLevel before = existing.map(ItemConfidentiality::getLevel).orElse(null);
        mark.setLevel(level);
        // setBy and setAt are overwritten on every call, so they hold only the latest change.
        mark.setSetBy(actorId);
        mark.setSetAt(new Date());
        // A blank reason becomes null, and any other reason is trimmed, e.g. "  audit " becomes
        // "audit".
        mark.setReason(reason == null || reason.isBlank() ? null : reason.trim());

        ItemConfidentiality saved = repository.save(mark);
        log.info("Метка конфиденциальности изменена. itemType={} itemId={} было={} стало={} кто={}",
                itemType, itemId, before, level, actorId);
        return saved;
    }
}
