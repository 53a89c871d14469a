package com.zalvivel.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zalvivel.app.data.DistressRepository

/** Files a review request for a paused account and appends the outcome to [results]. */
private suspend fun requestAccountReview(
    repo: DistressRepository,
    results: MutableState<List<String>>,
    reviewRequested: MutableState<Boolean>
) {
    // The try's value is appended either way, and reviewRequested becomes true only when the
    // repository call returns without throwing.
    results.value = results.value + try {
        repo.requestAccountReview("Requesting review of account pause from the app.")
        reviewRequested.value = true
        "Review requested. A person will look at it; this isn't automatic."
    } catch (e: Exception) {
        "Couldn't file the review request: ${e.message}"
    }
}
