/*
 * Streams prerecorded persona phrases as MP3 from the classpath, and is registered only when
 * layers.cards.enabled is true. url builds a link that other code can hand to clients, and phrase
 * serves that link. Both consult PersonaPhrases: url checks only that a recording exists, while
 * phrase resolves its actual path.
 */
package com.eldanix.carecall;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/cards/voice")
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class CardVoiceController {

    private final GrandpaCallService grandpa;

    public CardVoiceController(GrandpaCallService grandpa) {
        this.grandpa = grandpa;
    }

    /** Ссылка на записанную фразу этого контроллера; null — записанной фразы нет. */
    public static String url(String persona, String kind, String lang) {
        // Returns null instead of a link when PersonaPhrases.recorded reports no recording, and
        // the lang query value is passed through MamaPhrases.lang first.
        return PersonaPhrases.recorded(persona, kind, lang)
                ? "/v1/cards/voice/" + persona + "?kind=" + kind + "&lang=" + MamaPhrases.lang(lang)
                : null;
    }

    // 404 — фразы нет (или персона grandpa выключена).
    @GetMapping(value = "/{persona}", produces = "audio/mpeg")
    public ResponseEntity<ClassPathResource> phrase(@CurrentUser UserPrincipal user,
            @PathVariable String persona, @RequestParam String kind,
            @RequestParam(defaultValue = "ru") String lang) {
        // Unauthenticated callers get 401 before any lookup.
        if (user == null) return ResponseEntity.status(401).build();
        if ("grandpa".equals(persona) && !grandpa.enabled()) return ResponseEntity.notFound().build();
        // pick yields an optional classpath location: a present value becomes a 200 audio body,
        // and an empty one becomes 404.
        return PersonaPhrases.pick(persona, kind, lang)
                .map(ClassPathResource::new)
                .map(audio -> ResponseEntity.ok().contentType(MediaType.valueOf("audio/mpeg")).body(audio))
                .orElseGet(() -> ResponseEntity.notFound().build());
    }
}
