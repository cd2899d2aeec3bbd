package com.eldanix.forms.learning;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The learning material attached to a quiz topic — a read-only structural descriptor a renderer resolves. Null fields are left out of the JSON.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__({@JsonCreator(mode = JsonCreator.Mode.DISABLED)}))
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FormTopicMaterial {

    /** Discriminator of the material kind, such as {@code URL}. */
    private String kind;

    /** The id of the referenced item. */
    private String itemId;

    /** The external link. */
    private String url;

    /** The human label a renderer shows for this material. */
    private String title;
}
