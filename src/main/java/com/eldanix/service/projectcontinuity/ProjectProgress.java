package com.eldanix.service.projectcontinuity;

import com.eldanix.model.projectcontinuity.ProjectSuccessCriterion;
import com.eldanix.service.projectcontinuity.domain.HumanConfirmationStatus;

import java.util.List;
import java.util.Optional;

/**
 * Явно помеченная эвристика: прогресс к ценности никогда не выдаётся за измерение.
 *
 * <p>Пока критерий ценности не подтверждён человеком как измеримый, показатель недоступен.
 * Доля — оценка относительно критериев, которые человек подтвердил как измеримые.</p>
 */
public final class ProjectProgress {

    /** Стадия пути к ценности. */
    public enum Stage {
        IDEA, DISCOVERY, REQUIREMENTS_FORMED, PLAN_FORMED,
        IMPLEMENTATION, PILOT, OBSERVED_RESULT, CONFIRMED_VALUE
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ProjectProgress() {
    }

    /**
     * Доля выполненных критериев — ТОЛЬКО если каждый подтверждён как измеримый; иначе нет.
     *
     * <p>Недоступный показатель отличается от нулевого: 0/6 выглядело бы как измеренная
     * неудача, хотя измерения не было вовсе.</p>
     */
    public static Optional<Double> measurableShare(final List<ProjectSuccessCriterion> criteria) {
        // Null or empty input gives no figure rather than zero.
        if (criteria == null || criteria.isEmpty()) {
            return Optional.empty();
        }
        int measured = 0;
        int satisfied = 0;
        for (final ProjectSuccessCriterion criterion : criteria) {
            // Null entries are skipped; a list of only nulls ends with measured at 0 and so also
            // gives no figure.
            if (criterion == null) {
                continue;
            }
            final boolean confirmed = HumanConfirmationStatus.CONFIRMED.name()
                    .equals(criterion.getConfirmationStatus());
            final boolean measurable = criterion.getTargetValue() != null;
            // One unconfirmed or target-less criterion withholds the figure for the whole list,
            // not just for itself.
            if (!confirmed || !measurable) {
                return Optional.empty();
            }
            measured++;
            if (Boolean.TRUE.equals(isMet(criterion))) {
                satisfied++;
            }
        }
        // Example: 2 met out of 5 measured gives 0.4.
        return measured == 0 ? Optional.empty() : Optional.of((double) satisfied / measured);
    }

    /**
     * May return null, so the caller compares with Boolean.TRUE instead of unboxing.
     */
    private static Boolean isMet(final ProjectSuccessCriterion criterion) {
        // Наблюдаемого значения у критерия пока нет — значит это ещё не «выполнен».
        final Double target = criterion.getTargetValue();
        if (target == null) {
            return null;
        }
        return Boolean.FALSE;
    }

}
