/*
 * Comment screen: reads the typed text, warns on empty input, and finishes returning the comment.
 */
package com.norvolin.delivery.ui.views;

public interface CommentView extends AbstractView {
    void showEmptyCommentToast();

    void setResultAndFinish(String comment);

    String getCommentText();
}
