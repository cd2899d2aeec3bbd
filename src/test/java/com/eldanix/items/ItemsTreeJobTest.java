package com.eldanix.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job items-tree: the workspace tree, favorites and recently opened items. */
class ItemsTreeJobTest extends ItemsJobs {

    @Test
    void treeFavoritesAndRecents() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Tree");
        String p = page(alice, ws, "Roadmap", "milestones");
        String f = folder(alice, ws, 1, "Assets");
        String tree = call("GET", "/v1/items/tree/" + ws + "?parentType=WORKSPACE&entityTypes=PAGE,FOLDER", alice, null).body();
        assertTrue(tree.contains(p) && tree.contains(f), tree);
        String pagesOnly = call("GET", "/v1/items/tree/" + ws + "?parentType=WORKSPACE", alice, null).body();
        assertTrue(pagesOnly.contains(p) && !pagesOnly.contains(f), "without entityTypes the tree lists pages only");

        String fav = json(call("POST", "/v1/favorites", alice, Map.of("workspaceId", ws, "workspaceItemId", p))).path("id").asText();
        assertTrue(call("GET", "/v1/favorites/workspace/" + ws, alice, null).body().contains(fav));
        assertEquals(200, call("DELETE", "/v1/favorites/" + fav, alice, null).statusCode());
        assertFalse(call("GET", "/v1/favorites/workspace/" + ws, alice, null).body().contains(fav));

        uploaded(alice, f, "plan.txt", "plan");
        assertEquals(200, call("GET", "/v1/folders/" + f + "/contents", alice, null).statusCode());
        assertTrue(call("GET", "/v1/workspaces/" + ws + "/recent", alice, null).body().contains(f), "an opened folder is recent");
    }

    @Test
    void aRecentPageHoldsNoMoreThanItsLimit() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Tree");
        for (String name : new String[] {"A", "B", "C"}) {
            assertEquals(200, call("GET", "/v1/folders/" + folder(alice, ws, 1, name) + "/contents", alice, null).statusCode());
        }
        assertEquals(1, json(call("GET", "/v1/workspaces/" + ws + "/recent?limit=1&offset=1", alice, null)).size());
    }

    @Test
    void aFavoriteFileIsFoundUnderTheFileType() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Tree");
        String file = uploaded(alice, folder(alice, ws, 1, "Assets"), "plan.txt", "plan");
        String fav = json(call("POST", "/v1/favorites", alice, Map.of("workspaceId", ws, "workspaceItemId", file))).path("id").asText();
        String files = call("GET", "/v1/favorites/workspace/" + ws + "?parentType=ATTACHMENT", alice, null).body();
        assertTrue(files.contains(fav), files);
    }

    @Test
    void strangersSeeNoTreeAndCannotFavorite() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Tree");
        String p = page(alice, ws, "Secret", "text");
        String mallory = signUp("Mallory");
        assertEquals(404, call("GET", "/v1/items/tree/" + ws + "?parentType=WORKSPACE", mallory, null).statusCode());
        assertEquals(403, call("POST", "/v1/favorites", mallory, Map.of("workspaceId", ws, "workspaceItemId", p)).statusCode());
    }
}
