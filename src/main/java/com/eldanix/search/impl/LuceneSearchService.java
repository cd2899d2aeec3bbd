package com.eldanix.search.impl;

import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.Page;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.search.SearchService;
import com.eldanix.search.luc.IndexQueueLuc;
import com.eldanix.service.VideoSearchTextService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LuceneSearchService implements SearchService {
    private static final String ID_FIELD = "id";
    private static final String NAME_FIELD = "name";
    /** DOC_VALUES sort key derivado de {@link #NAME_FIELD}. */
    private static final String NAME_SORT_FIELD = "name_sort";
    private static final String TYPE_FIELD = "type";
    private static final String WORKSPACE_ID_FIELD = "workspaceId";
    private static final String PLAINTEXT_FIELD = "plainText";
    /** Texto de vídeo no almacenado (tokenización Lucene). */
    private static final String VIDEO_SEARCH_TEXT_FIELD = "videoSearchText";
    private static final String CREATED_AT_FIELD = "createdAt";

    private final Directory index;
    private final Analyzer analyzer;
    private final LoggingService loggingService;
    private final IndexQueueLuc queue;
    private final VideoSearchTextService videoSearchTextService;

    public LuceneSearchService(@Value("${file.storage.location}") String fileStorageLocation,
                               LoggingService loggingService,
                               IndexQueueLuc queue,
                               VideoSearchTextService videoSearchTextService) throws IOException {
        Path indexPath = Paths.get(fileStorageLocation, "lucene_index_v5");
        if (!Files.exists(indexPath)) {
            Files.createDirectories(indexPath);
        }

        this.index = FSDirectory.open(indexPath);
        this.analyzer = new StandardAnalyzer();
        this.loggingService = loggingService;
        this.queue = queue;
        this.videoSearchTextService = videoSearchTextService;
    }

    @Override
    public void indexItem(WorkspaceItem item, UUID topWorkspaceId) {
        queue.putIndex(item.getId());
    }

    @Override
    public boolean supportsIndexQueue() {
        return true;
    }

    @Override
    public void enqueueForIndex(UUID itemId) {
        if (itemId != null) {
            queue.putIndex(itemId);
        }
    }

    @Override
    public void removeItem(UUID itemId) {
        queue.putRemove(itemId);
    }

    /** Encola el adjunto para su indexación. */
    @Override
    public void backfillAttachment(Attachment attachment, UUID workspaceId) {
        if (attachment == null || attachment.getId() == null || attachment.isDeleted()) {
            return;
        }
        queue.putIndex(attachment.getId());
    }

    /** Indexación síncrona del adjunto. */
    @Override
    public void indexAttachment(Attachment attachment, UUID workspaceId) {
        if (attachment == null || attachment.getId() == null || attachment.isDeleted()) {
            return;
        }
        try (IndexWriter writer = new IndexWriter(index, new IndexWriterConfig(analyzer))) {
            Document doc = new Document();
            doc.add(new StringField(ID_FIELD, attachment.getId().toString(), Field.Store.YES));
            String name =
                    attachment.getOriginalFileName() != null && !attachment.getOriginalFileName().isBlank()
                            ? attachment.getOriginalFileName()
                            : (attachment.getFileName() != null ? attachment.getFileName() : "Unnamed");
            doc.add(new TextField(NAME_FIELD, name, Field.Store.YES));
            // Title ordering uses NAME_SORT_FIELD.
            doc.add(new SortedDocValuesField(NAME_SORT_FIELD, new BytesRef(name)));
            doc.add(new StringField(TYPE_FIELD, "Attachment", Field.Store.YES));
            if (workspaceId != null) {
                doc.add(new StringField(WORKSPACE_ID_FIELD, workspaceId.toString(), Field.Store.YES));
            }
            if (attachment.getContentType() != null) {
                doc.add(new TextField(PLAINTEXT_FIELD, attachment.getContentType(), Field.Store.YES));
            }
            // Actualiza por ID (delete+add).
            writer.updateDocument(new Term(ID_FIELD, attachment.getId().toString()), doc);
        } catch (Exception e) {
            throw new LuceneOperationException("Failed to index attachment " + attachment.getId(), e);
        }
    }

    //-------------------------------- Lucene Methods --------------------------------------//

    public void indexItemAll(WorkspaceItem workspaceItem, UUID workspaceId) {
        if (workspaceItem.isDeleted()) {
            return;
        }
        // Extract the ID for internal document tracking
        UUID itemId = extractId(workspaceItem);
        if (itemId == null) {
            throw new IllegalArgumentException("WorkspaceItem must have a valid id: " + workspaceItem.getClass());
        }

        try (IndexWriter writer = new IndexWriter(index, new IndexWriterConfig(analyzer))) {
            Document doc = new Document();
            // Store ID for updates and retrieval
            doc.add(new StringField(ID_FIELD, itemId.toString(), Field.Store.YES));
            String itemName = workspaceItem.getName() != null ? workspaceItem.getName() : "Unnamed";
            doc.add(new TextField(NAME_FIELD, itemName, Field.Store.YES));
            // Title ordering uses NAME_SORT_FIELD.
            doc.add(new SortedDocValuesField(NAME_SORT_FIELD, new BytesRef(itemName)));
            // Store the actual class type name (e.g., "Page", "Folder", etc.)
            doc.add(new StringField(TYPE_FIELD, workspaceItem.getClass().getSimpleName(), Field.Store.YES));

            if (workspaceId != null) {
                doc.add(new StringField(WORKSPACE_ID_FIELD, workspaceId.toString(), Field.Store.YES));
            }

            if (workspaceItem instanceof Page page) {
                if (page.getPlainText() != null) {
                    doc.add(new TextField(PLAINTEXT_FIELD, page.getPlainText(), Field.Store.YES));
                }
                String videoSearchText = videoSearchTextService.collectForPage(page);
                if (videoSearchText != null && !videoSearchText.isBlank()) {
                    doc.add(new TextField(VIDEO_SEARCH_TEXT_FIELD, videoSearchText, Field.Store.NO));
                }
                if (page.getCreatedAt() != null) {
                    long time = page.getCreatedAt().getTime();
                    doc.add(new LongPoint(CREATED_AT_FIELD, time));
                    doc.add(new StoredField(CREATED_AT_FIELD, time));
                    // LongPoint no es sortable por defecto; DocValues habilita Sort(createdAt).
                    doc.add(new NumericDocValuesField(CREATED_AT_FIELD + "_sort", time));
                }
            }

            //Replace if exists
            writer.updateDocument(new Term(ID_FIELD, itemId.toString()), doc);
        } catch (IOException e) {
            throw new LuceneOperationException("Failed to index item with id: " + workspaceItem.getId(), e);
        }
    }

    public void removeItemAll(UUID itemId) {
        try (IndexWriter writer = new IndexWriter(index, new IndexWriterConfig(analyzer))) {
            writer.deleteDocuments(new Term(ID_FIELD, itemId.toString()));
            writer.commit();
        } catch (IOException e) {
            loggingService.logInfo("Failed to delete item: " + itemId);
            throw new LuceneOperationException("Failed to delete item: " + itemId, e);
        }
    }

    /**
     * Búsqueda con filtros dinámicos. Cada filtro se añade solo si tiene valor.
     *
     * @param query        Texto libre de búsqueda (puede ser null)
     * @param userId       Usuario que realiza la búsqueda (puede ser null)
     * @param workspaceIds Lista de workspaceIds a filtrar (puede ser vacía)
     * @param filters      Filtros adicionales del usuario
     * @return Resultados paginados
     */
    @Override
    public List<Map<String, Object>> search(String query, UUID userId, List<UUID> workspaceIds, Map<String, Object> filters) {
        try (DirectoryReader reader = openDirectoryReader(index)) {
            if (reader == null) return Collections.emptyList();
            IndexSearcher searcher = new IndexSearcher(reader);

            // Construir query booleana con fuente dinámica
            BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();

            if (query != null && !query.isBlank()) {
                org.apache.lucene.queryparser.classic.MultiFieldQueryParser parser =
                        new org.apache.lucene.queryparser.classic.MultiFieldQueryParser(
                                new String[]{NAME_FIELD, PLAINTEXT_FIELD, VIDEO_SEARCH_TEXT_FIELD}, analyzer);
                parser.setAllowLeadingWildcard(true);
                org.apache.lucene.search.Query textQuery = parser.parse(escapeUserQuery(query));
                queryBuilder.add(textQuery, BooleanClause.Occur.MUST);
            }

            if (workspaceIds != null && !workspaceIds.isEmpty()) {
                BooleanQuery.Builder workspaceIdsQueryBuilder = new BooleanQuery.Builder();
                for (UUID id : workspaceIds) {
                    workspaceIdsQueryBuilder.add(new TermQuery(new Term(WORKSPACE_ID_FIELD, id.toString())), BooleanClause.Occur.SHOULD);
                }
                queryBuilder.add(workspaceIdsQueryBuilder.build(), BooleanClause.Occur.FILTER);
            }

            // Filtro por tipo exacto
            if (filters != null && filters.containsKey("type")) {
                Object typeVal = filters.get("type");
                if (typeVal != null) {
                    String rawType = typeVal.toString();
                    String typeFilter = normalizeTypeFilter(rawType);
                    if (!typeFilter.isBlank()) {
                        queryBuilder.add(new TermQuery(new Term(TYPE_FIELD, typeFilter)), BooleanClause.Occur.FILTER);
                    }
                }
            }

            // Filtro por rango de fecha (createdAtFrom/createdAtTo)
            if (filters != null && filters.containsKey("createdAtFrom") && filters.containsKey("createdAtTo")) {
                long from = Long.parseLong(filters.get("createdAtFrom").toString());
                long to = Long.parseLong(filters.get("createdAtTo").toString());
                queryBuilder.add(LongPoint.newRangeQuery(CREATED_AT_FIELD, from, to), BooleanClause.Occur.FILTER);
            }

            org.apache.lucene.search.Query finalQuery = queryBuilder.build();

            // Paginación y orden dinámicos
            int size = 10;
            int from = 0;
            Sort sort = Sort.RELEVANCE;
            if (filters != null) {
                if (filters.containsKey("size")) size = Integer.parseInt(filters.get("size").toString());
                if (filters.containsKey("from")) from = Integer.parseInt(filters.get("from").toString());
                if (filters.containsKey("sort")) {
                    Object sortVal = filters.get("sort");
                    if (sortVal instanceof List<?> sortList && !sortList.isEmpty()) {
                        Object sortObj = sortList.get(0);
                        if (sortObj instanceof Map<?,?> sortMap) {
                            for (Map.Entry<?,?> entry : sortMap.entrySet()) {
                                String field = (String) entry.getKey();
                                Object order = entry.getValue();
                                if (order instanceof Map<?,?> orderMap) {
                                    String dir = (String) orderMap.get("order");
                                    boolean desc = "desc".equalsIgnoreCase(dir);
                                    if ("name".equals(field)) {
                                        sort = new Sort(new SortField(NAME_SORT_FIELD, SortField.Type.STRING, desc));
                                    } else if ("createdAt".equals(field)) {
                                        sort = new Sort(
                                                new SortField(CREATED_AT_FIELD + "_sort", SortField.Type.LONG, desc));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Ejecutar búsqueda con orden y paginar
            size = Math.max(size, 0);
            from = Math.max(from, 0);
            long requested = (long) from + size;
            int numHits = (int) Math.max(1L, Math.min(requested, Math.max(1, reader.maxDoc())));
            TopFieldDocs results = searcher.search(finalQuery, numHits, sort);
            List<Map<String, Object>> resultList = new ArrayList<>();
            ScoreDoc[] hits = results.scoreDocs;
            int start = Math.min(from, hits.length);
            int end = (int) Math.min(requested, hits.length);
            for (int i = start; i < end; i++) {
                Document doc = searcher.doc(hits[i].doc);
                Map<String, Object> result = new HashMap<>();
                result.put("id", doc.get(ID_FIELD));
                result.put("name", doc.get(NAME_FIELD));
                result.put("type", doc.get(TYPE_FIELD));
                result.put("workspaceId", doc.get(WORKSPACE_ID_FIELD));
                resultList.add(result);
            }
            return resultList;
        } catch (IndexNotFoundException e) {
            return Collections.emptyList();
        } catch (IOException | ParseException e) {
            throw new LuceneOperationException("Failed to perform search", e);
        }
    }

    //Devuelve null si el indice aun no tiene segmentos
    private DirectoryReader openDirectoryReader(Directory dir) throws IOException {
        try {
            return DirectoryReader.open(dir);
        } catch (org.apache.lucene.index.IndexNotFoundException e) {
            return null; // No segments yet
        }
    }

    /**
     * Escapa operadores del {@link QueryParser} en el texto del usuario; el comodín {@code *} se conserva sin escapar.
     */
    static String escapeUserQuery(String userQuery) {
        if (userQuery == null || userQuery.isBlank()) {
            return "";
        }
        String t = userQuery.trim();
        String escaped = QueryParser.escape(t);
        String marker = "\u0001";
        escaped = escaped.replace("\\*", marker);
        return escaped.replace(marker, "*");
    }

    private UUID extractId(WorkspaceItem item) {
        return item == null ? null : item.getId();
    }

    /** Acepta etiquetas simples del cliente (p.ej. WORKSPACE, PAGE) y las mapea al {@code simpleName} indexado. */
    private String normalizeTypeFilter(String rawType) {
        if (rawType == null) {
            return "";
        }
        String trimmed = rawType.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        String upper = trimmed.toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "WORKSPACE" -> "Workspace";
            case "PAGE" -> "Page";
            case "FOLDER" -> "Folder";
            case "FORM" -> "Form";
            case "PROJECT" -> "Project";
            case "PROJECTTASK", "TASK" -> "ProjectTask";
            case "FLOW" -> "Flow";
            case "SPRINT" -> "Sprint";
            case "MILESTONE" -> "Milestone";
            default -> trimmed;
        };
    }

    public void debugIndexContent() {
        try (DirectoryReader reader = DirectoryReader.open(index)) {
            for (int i = 0; i < reader.maxDoc(); i++) {
                reader.document(i);
            }
        } catch (org.apache.lucene.index.IndexNotFoundException e) {
            // No segments yet; nothing to debug
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
