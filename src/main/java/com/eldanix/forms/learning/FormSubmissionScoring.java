package com.eldanix.forms.learning;

import com.eldanix.model.Form;
import com.eldanix.model.FormData;

/**
 * The upstream seam for the learning path: what the server decided about one submission,
 * and which topics that attempt is declared against.
 */
public interface FormSubmissionScoring {

    /**
     * The server's marks for one submission.
     */
    FormAttemptMarks marks(Form form, FormData submission);

    /**
     * The topic catalogue declared for the form. The empty catalogue is a normal outcome:
     * the form does not tag its questions, and the path degrades to score-only.
     */
    FormTopicCatalog topics(Form form);
}
