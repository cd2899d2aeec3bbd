/*
 * Supplies the SearchService by resolving the Lucene implementation from the Spring context on
 * each call.
 */
package com.eldanix.search;

import com.eldanix.search.impl.LuceneSearchService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sole {@link SearchService} factory, in both programs: resolves the Lucene implementation from the
 * Spring context.
 */
@Component
public class SearchServiceFactory {

    /**
     * A provider instead of the bean itself, so lookup is deferred until getSearchService runs.
     */
    private final ObjectProvider<LuceneSearchService> luceneProvider;

    @Autowired
    public SearchServiceFactory(ObjectProvider<LuceneSearchService> luceneProvider) {
        this.luceneProvider = luceneProvider;
    }

    public SearchService getSearchService() {
        // getIfAvailable yields null when no such bean resolves; that case throws
        // IllegalStateException, so callers never get null.
        SearchService fallback = luceneProvider.getIfAvailable();
        if (fallback == null) {
            throw new IllegalStateException("No SearchService implementation available");
        }
        return fallback;
    }
}
