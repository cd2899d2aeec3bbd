package com.eldanix.forms.learning;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A study topic a form author tagged onto some of their questions.
 *
 * <p>{@code material} is the destination for the "recap" link.</p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FormTopic {

    /** Topic id. */
    private String id;

    /** The label shown on the path. */
    private String title;

    /** Where "Recap" leads. */
    private FormTopicMaterial material;

    /** The question ids this topic covers. */
    @Builder.Default
    private List<String> questionIds = List.of();
}
