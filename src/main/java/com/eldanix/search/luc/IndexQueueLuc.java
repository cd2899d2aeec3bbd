/*
 * Keeps pending search-index work as one task per item id in a concurrent map that the scheduled
 * worker drains; a new request for an id replaces its task, but a pending removal is never turned
 * back into indexing.
 */
package com.eldanix.search.luc;

import com.eldanix.search.impl.LuceneSearchService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnBean(LuceneSearchService.class)
public class IndexQueueLuc {
    private final ConcurrentHashMap<UUID, IndexTask> map = new ConcurrentHashMap<>();

    public Map<UUID, IndexTask> map() {
        return map;
    }
    public void putIndex(UUID id) {
        map.compute(id, (k, t) -> {
            if (t == null) return new IndexTask(id, IndexTask.Action.INDEX);
            if (t.getAction() == IndexTask.Action.REMOVE) return t; // не перетираем удаление
            // A fresh object resets backoff, and the worker's remove(id, task) for an older
            // in-flight task then leaves it queued.
            return new IndexTask(id, IndexTask.Action.INDEX);
        });
    }
    public void putRemove(UUID id) {
        map.put(id, new IndexTask(id, IndexTask.Action.REMOVE));
    }

}
