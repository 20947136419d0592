/*
 * Holds the state of the Lexi screens as flows and turns UI calls into coroutines on
 * viewModelScope. Lookups go through performLookup, which keeps at most one lookup job and writes
 * Loading, then Ready, ChooseSpelling or Failed into lookup. Library, history, review and export
 * calls go through action, which runs one at a time under the working flag and reports results or
 * failures as a bilingual notice. Provider setup uses providerAction instead, with its own busy
 * flag on the form state. Cards and history come from the repository and feed the personal
 * suggestions, while the bundled dictionary is parsed once, when first needed.
 */
package io.github.brasarix.lexi

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

class LexiModel(app: Application) : AndroidViewModel(app) {
    /**
     * The single running lookup, cancelled by each new lookup and by restoreLookup so that an
     * older request cannot overwrite a newer state.
     */
    private var lookupJob: Job? = null
    var photoOrigin: AppLocation? = null
    val backStack: SnapshotStateList<AppLocation> = mutableStateListOf()
    /**
     * The cast fails at construction unless the Application is a LexiApplication, which supplies
     * settings, repository, appearance and lookupService.
     */
    private val application = app as LexiApplication
    /**
     * Created on first access and bound to viewModelScope, so its work ends when the model is
     * cleared.
     */
    val appUpdates by lazy { AppUpdates(application, viewModelScope) }
    private val settings = application.settings
    internal val repository = application.repository
    val appearance = application.appearance.state

    private val mutableReviewSession = MutableStateFlow(ReviewSession())
    val reviewSession: StateFlow<ReviewSession> = mutableReviewSession.asStateFlow()

    private val mutableLookup = MutableStateFlow<LookupState>(LookupState.Idle)
    val lookup: StateFlow<LookupState> = mutableLookup.asStateFlow()
    private val mutableSpelling = MutableStateFlow<SearchSpelling?>(null)
    val spelling: StateFlow<SearchSpelling?> = mutableSpelling.asStateFlow()
    private val mutableProvider = MutableStateFlow<ProviderInfo?>(null)
    val provider: StateFlow<ProviderInfo?> = mutableProvider.asStateFlow()
    // The stored API key and the unsaved key edit (null = untouched).
    private val mutableProviderSecret = MutableStateFlow("")
    val providerSecret: StateFlow<String> = mutableProviderSecret.asStateFlow()
    private val mutableProviderKeyDraft = MutableStateFlow<String?>(null)
    val providerKeyDraft: StateFlow<String?> = mutableProviderKeyDraft.asStateFlow()
    private val mutableProviderForm = MutableStateFlow(ProviderFormState())
    val providerForm: StateFlow<ProviderFormState> = mutableProviderForm.asStateFlow()
    private val mutableNotice = MutableStateFlow<LocalizedText?>(null)
    val notice: StateFlow<LocalizedText?> = mutableNotice.asStateFlow()
    private val mutableWorking = MutableStateFlow(false)
    val working: StateFlow<Boolean> = mutableWorking.asStateFlow()
    /**
     * Collection of the repository flow continues for 5 seconds after the last subscriber leaves,
     * so a quick screen change does not restart it; the value is an empty list until the first
     * emission arrives.
     */
    val cards = repository.cards.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )
    val history = repository.history.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )

    // The personal half of the search suggestions, recomputed off the main
    // thread whenever history or the card library changes.
    val personalSearch: StateFlow<List<SearchSuggestion>> = combine(history, cards) { entries, library ->
        searchPersonalEntries(entries, library)
    }.flowOn(Dispatchers.Default).stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )

    // The bundled dictionary is read and parsed once, lazily.
    private val searchDictionary = viewModelScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
        try {
            // Only an IOException is caught here; any other failure is stored in the Deferred and
            // rethrown by await in suggest and searchFromHome.
            SearchDictionary.read(application.assets.open("search-lexicon.tsv").bufferedReader())
        } catch (_: IOException) {
            // Without a bundled dictionary only personal suggestions remain.
            SearchDictionary(emptyList())
        }
    }

    fun updateAppearance(transform: (Appearance) -> Appearance) {
        application.appearance.update(transform)
    }

    fun preloadSearchDictionary() {
        // Starting early lets parsing overlap with other work; without this call, the first await
        // starts it instead.
        searchDictionary.start()
    }

    suspend fun suggest(text: String, personal: List<SearchSuggestion>): List<SearchSuggestion> =
        withContext(Dispatchers.Default) { searchDictionary.await().suggestions(text, personal) }

    fun deleteHistory(ids: List<String>) = action { repository.deleteHistory(ids) }

    fun clearHistory() = action { repository.clearHistory() }

    fun loadProvider() = action {
        mutableProvider.value = settings.info()
        // With no stored config the secret becomes the empty string.
        mutableProviderSecret.value = settings.config()?.apiKey.orEmpty()
    }

    fun editProviderKey(value: String) {
        mutableProviderKeyDraft.value = value
        // Models fetched with the old key no longer apply, so they are dropped and the picker is
        // hidden; the draft stays non-null until saveProvider succeeds.
        clearProviderFeedback(clearModels = true)
    }

    fun setModelPicker(visible: Boolean) {
        mutableProviderForm.value = mutableProviderForm.value.copy(showPicker = visible)
    }

    fun search(text: String, context: String) = performLookup {
        // Looks the text up directly, without any spelling check.
        LookupState.Ready(repository.lookup(LookupInput(text, context)))
    }

    fun searchFromHome(input: LookupInput) = performLookup {
        val key = input.localSpellingKey()
        // A null key means no spelling check, and the input is looked up as typed.
        val spelling = if (key != null) {
            withContext(Dispatchers.Default) {
                // A card already saved under this exact spelling needs no hint.
                val known = cards.value.any {
                    // Reads the latest collected library. Both the typed text and the English
                    // answer must match, so a card saved under this spelling with a different
                    // answer still gets a hint.
                    it.result.input.text.searchKey() == key &&
                        it.result.explanation.answerEn.searchKey() == key
                }
                if (known) null else searchDictionary.await().spelling(input)
            }
        } else {
            null
        }
        mutableSpelling.value = spelling
        // A suggestion that is not automatic stops here so the user can choose; an automatic one
        // is looked up in place of the original input.
        if (spelling != null && !spelling.automatic) return@performLookup LookupState.ChooseSpelling
        LookupState.Ready(repository.lookup(spelling?.corrected ?: input))
    }

    fun searchImage(base64Jpeg: String, context: String) = performLookup {
        LookupState.Ready(repository.lookupImage(base64Jpeg, context))
    }

    private fun performLookup(request: suspend () -> LookupState) {
        // The old job is cancelled first. Because explain rethrows cancellation, that job ends
        // without writing Failed over the new Loading state.
        lookupJob?.cancel()
        mutableSpelling.value = null
        mutableLookup.value = LookupState.Loading
        lookupJob = viewModelScope.launch {
            mutableLookup.value = try {
                request()
            } catch (failure: Exception) {
                // The flag is true only for a LookupFailure with opensSettings set; any other
                // exception gets false and the generic message.
                LookupState.Failed(explain(failure), (failure as? LookupFailure)?.opensSettings == true)
            }
        }
    }

    fun clearLookup() {
        restoreLookup(LookupState.Idle)
    }

    // A restored Loading state falls back to Idle.
    fun restoreLookup(state: LookupState, spelling: SearchSpelling? = null) {
        lookupJob?.cancel()
        mutableSpelling.value = spelling
        // The job was cancelled above, so nothing would ever replace a restored Loading; mapping
        // it to Idle keeps the screen from waiting forever.
        mutableLookup.value = state.takeUnless { it is LookupState.Loading } ?: LookupState.Idle
    }

    fun save(result: LookupResult) = action {
        val changed = repository.save(result)
        // A true result from repository.save gives the update notice, false the added notice.
        mutableNotice.value = if (changed) {
            LocalizedText("已更新词条解析", "Entry updated")
        } else {
            LocalizedText("已加入词库", "Added to library")
        }
    }

    fun removeSaved(result: LookupResult) = action {
        // The notice appears only when at least one card was deleted, so removing an unsaved
        // result is silent.
        if (repository.deleteCards(listOf(result.id)) > 0) {
            mutableNotice.value = LocalizedText("已移出词库", "Removed from library")
        }
    }

    fun syncReviewSession(day: ReviewDay, active: Set<String>, due: List<SavedCard>) {
        mutableReviewSession.value = mutableReviewSession.value.sync(day, active, due)
    }

    fun focusReviewCard(id: String) {
        mutableReviewSession.value = mutableReviewSession.value.focus(id)
    }

    /**
     * Ratings for cards that are not in the session queue are ignored, as is a null result from
     * repository.rate. The last argument tells the repository whether this card has been requeued
     * at least once in this session.
     */
    fun rate(card: SavedCard, rating: Rating) = action {
        val before = mutableReviewSession.value
        val entry = before.sessionQueue.firstOrNull { it.id == card.id } ?: return@action

        val updated = repository.rate(
            card,
            rating,
            appearance.value.dailyLimit,
            entry.requeueCount > 0
        ) ?: return@action
        // Only record the rating if the review day has not changed meanwhile.
        val current = mutableReviewSession.value
        // A sync during the repository call may have replaced the session with a new day;
        // comparing dayStart keeps this card from being marked rated there.
        if (current.dayStart == before.dayStart) {
            mutableReviewSession.value = current.rated(
                card.id,
                updated.schedule.reviews,
                rating
            )
        }
    }

    fun setPaused(ids: List<String>, paused: Boolean) = action {
        // The notice shows the count that setArchived returns; pausing is stored as archiving.
        val changed = repository.setArchived(ids, paused)
        mutableNotice.value = if (paused) {
            LocalizedText("已暂停 $changed 张卡片的复习", "Paused $changed cards")
        } else {
            LocalizedText("已恢复 $changed 张卡片的复习", "Resumed $changed cards")
        }
    }

    fun deleteCards(ids: List<String>) = action {
        val deleted = repository.deleteCards(ids)
        mutableNotice.value = LocalizedText("已删除 $deleted 张卡片", "Deleted $deleted cards")
    }

    fun fetchModels(base: String, key: String, openPicker: Boolean = false) =
        providerAction(LocalizedText("正在获取模型…", "Fetching models…")) {
            // The draft has an empty model name; only the base and key matter for listing models.
            val models = application.lookupService.listModels(
                settings.draft(base, "", key)
            )
            // Replaces the whole form state, dropping earlier feedback; busy is cleared again by
            // the finally block in providerAction.
            mutableProviderForm.value = ProviderFormState(
                models,
                ProviderFeedback(LocalizedText("已获取 ${models.size} 个模型。", "Found ${models.size} models.")),
                true,
                openPicker
            )
        }

    // Verifies the provider with a real request before saving it.
    fun saveProvider(base: String, model: String, key: String) =
        providerAction(LocalizedText("正在测试模型的 JSON 响应…", "Testing the model’s JSON response…")) {
            val draft = settings.draft(base, model, key)
            // A blank model aborts before any network call, and the failure's text is shown as
            // error feedback.
            if (draft.model.isBlank()) throw LookupFailure(
                "请先选择模型。",
                "Choose a model first."
            )
            application.lookupService.verifyProvider(draft)
            // Saving happens only after verifyProvider returns. A failed check therefore leaves
            // the stored provider, the secret and the key draft unchanged.
            mutableProvider.value = settings.save(draft)
            mutableProviderSecret.value = draft.apiKey
            mutableProviderKeyDraft.value = null
            reportProvider(LocalizedText("模型连接成功，配置已保存。", "The model responded successfully. Settings saved."))
        }

    // Drops earlier provider feedback; a key edit also drops the fetched models.
    fun clearProviderFeedback(clearModels: Boolean = false) {
        val current = mutableProviderForm.value
        // While a provider action runs, its progress feedback and models are left untouched.
        if (current.busy) return
        mutableProviderForm.value = current.copy(
            models = if (clearModels) emptyList() else current.models,
            feedback = null,
            showPicker = current.showPicker && !clearModels
        )
    }

    private fun reportProvider(text: LocalizedText, isError: Boolean = false) {
        mutableProviderForm.value = mutableProviderForm.value.copy(
            feedback = ProviderFeedback(text, isError)
        )
    }

    private fun providerAction(start: LocalizedText, block: suspend () -> Unit) {
        // A second provider call while one is busy is dropped without feedback.
        if (mutableProviderForm.value.busy) return
        mutableProviderForm.value = mutableProviderForm.value.copy(
            busy = true,
            feedback = ProviderFeedback(start)
        )
        viewModelScope.launch {
            // Failures become error feedback on the form rather than a notice.
            try { block() } catch (failure: Exception) {
                reportProvider(explain(failure), isError = true)
            } finally {
                mutableProviderForm.value = mutableProviderForm.value.copy(busy = false)
            }
        }
    }

    fun export(uri: Uri) = action {
        // The count is the number of cards the repository wrote to the uri.
        val count = repository.export(uri)
        mutableNotice.value = LocalizedText("已导出 $count 张卡片", "Exported $count cards")
    }

    fun exportPdf(uri: Uri) = action {
        val count = repository.exportPdf(uri)
        mutableNotice.value = LocalizedText("已导出 $count 张卡片至 PDF", "Exported $count cards to PDF")
    }

    fun restore(uri: Uri) = action {
        // Only newly added cards are counted, not ones that already existed.
        val count = repository.restore(uri)
        mutableNotice.value = LocalizedText("已新增 $count 张卡片", "Imported $count cards")
    }

    fun clearNotice() {
        mutableNotice.value = null
    }

    fun showNotice(message: LocalizedText) {
        mutableNotice.value = message
    }

    private fun action(block: suspend () -> Unit) {
        // The flag is checked and set before launching, so further action calls made while one
        // runs return at once and are lost.
        if (mutableWorking.value) return
        mutableWorking.value = true
        viewModelScope.launch {
            try { block() } catch (failure: Exception) {
                mutableNotice.value = explain(failure)
            } finally {
                mutableWorking.value = false
            }
        }
    }

    private fun explain(failure: Exception): LocalizedText {
        // Rethrowing lets a cancelled coroutine end as cancelled instead of reporting a failure.
        if (failure is CancellationException) throw failure
        if (failure is LookupFailure) {
            // A LookupFailure carries its Chinese text as the message and its English text
            // separately; a null message falls back to the generic Chinese text.
            return LocalizedText(failure.message ?: "操作未完成，请重试。", failure.english)
        }
        return LocalizedText("操作未完成，请重试。", "The operation could not be completed. Please try again.")
    }
}
