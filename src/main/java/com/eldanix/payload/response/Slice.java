package com.eldanix.payload.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Offset-paginated slice of items.
 *
 * @param <T> The type of items in the slice
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Slice<T> {
    /**
     * Field order is the all-args constructor's parameter order, so reordering fields changes what
     * positional callers set.
     */
    private List<T> items;
    private int total;
    private int limit;
    private int offset;
    private boolean hasMore;
}
