package io.github.brasarix.lexi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The result page below the lookup field: a spinner while loading, the failure with Retry (and
 * Settings when the failure says so), or the analysis of the result with Save or Remove.
 */
@Composable
fun LookupResultContent(
    lookupState: LookupState,
    savedCards: List<SavedCard>,
    readOnly: Boolean,
    onSave: (LookupResult) -> Unit,
    onRemove: (LookupResult) -> Unit,
    onOpenSettings: () -> Unit,
    onLookup: (LookupInput) -> Unit,
    onRetry: () -> Unit,
) {
    when (lookupState) {
        LookupState.Idle, LookupState.ChooseSpelling -> Unit
        LookupState.Loading -> Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            Text(tr("正在查询…", "Looking up…"))
        }
        is LookupState.Failed -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(lookupState.message.display(), color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onRetry) { Text(tr("重试", "Retry")) }
                if (lookupState.opensSettings) {
                    OutlinedButton(onClick = onOpenSettings) { Text(tr("设置", "Settings")) }
                }
            }
        }
        is LookupState.Ready -> LookupReading {
            val result = lookupState.result
            val explanation = result.explanation
            FrostedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val word = explanation.wordAnalysis
                    val translation = explanation.translation
                    val sentence = explanation.englishSentence
                    when {
                        word != null -> WordContent(result, word, onLookup)
                        translation != null -> TranslationContent(translation, onLookup)
                        sentence != null -> SentenceContent(sentence, onLookup)
                        else -> {
                            // Results saved before the analyses existed carry only these fields.
                            Text(explanation.answerEn, style = MaterialTheme.typography.headlineSmall)
                            Text(explanation.meaningZh)
                            Text(explanation.usageEn, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            explanation.senses.forEach { Text("${it.pos} ${it.en} · ${it.zh}") }
                            Examples(explanation.examples, onLookup)
                        }
                    }
                    val adaptation = word?.contextAdaptationNote ?: translation?.contextAdaptationNote ?: sentence?.contextAdaptationNote
                    if (!adaptation.isNullOrBlank()) {
                        Heading(tr("结合语境", "In your context"))
                        Text(adaptation)
                    }
                    if (explanation.sceneCompanions.isNotEmpty()) {
                        Heading(tr("同境表达", "Related expressions"))
                        explanation.sceneCompanions.forEach {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(it.en, Modifier.clickable { onLookup(LookupInput(it.en)) }, color = MaterialTheme.colorScheme.primary)
                                Note(listOf(formatIpa(it.phonetic), it.zh).filter { s -> s.isNotBlank() }.joinToString(" · "))
                            }
                            Note(it.relationZh)
                        }
                    }
                    if (!readOnly) {
                        if (savedCards.any { it.id == result.id }) {
                            OutlinedButton(onClick = { onRemove(result) }) { Text(tr("移出词库", "Remove")) }
                        } else {
                            Button(onClick = { onSave(result) }) { Text(tr("加入词库", "Save")) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(
        text,
        Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary
    )
}

@Composable
private fun Note(text: String) {
    if (text.isNotBlank()) Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun Examples(examples: List<Example>, onLookup: (LookupInput) -> Unit) {
    if (examples.isEmpty()) return
    Heading(tr("例句", "Examples"))
    examples.forEach {
        InteractiveEnglishText(it.clickableSegments, it.en, onLookup)
        Note(it.zh)
    }
}

@Composable
private fun WordContent(result: LookupResult, word: WordAnalysis, onLookup: (LookupInput) -> Unit) {
    if (result.langGroup == LibraryLanguage.ZH) {
        Text(result.chineseHeadword, style = MaterialTheme.typography.headlineSmall)
    } else {
        InteractiveEnglishText(word.wordSegments, word.word, onLookup, style = MaterialTheme.typography.headlineSmall)
    }
    Note(result.metaTags(LocalAppearance.current.english, word.frequencyLevel).joinToString("  |  "))
    val phonetics = listOf("US" to word.phonetics.us, "UK" to word.phonetics.uk)
        .map { (label, ipa) -> label to formatIpa(ipa) }
        .filter { it.second.isNotEmpty() }
    if (phonetics.isNotEmpty()) Note(phonetics.joinToString("   ") { "${it.first} ${it.second}" })
    if (word.sourceZh != null && word.englishEquivalents.isNotEmpty()) {
        Heading(tr("英文对应", "English equivalents"))
        word.englishEquivalents.forEach {
            val ipa = listOf(it.phoneticUs, it.phoneticUk).map(::formatIpa).filter { p -> p.isNotEmpty() }
            Text(listOf(it.en, it.pos, ipa.joinToString(" · ")).filter { s -> s.isNotBlank() }.joinToString("  "))
            Note(listOf(it.usageLabelZh, it.nuanceZh).filter { s -> s.isNotBlank() }.joinToString(" · "))
        }
    }
    Heading(tr("释义", "Definitions"))
    word.definitions.forEach { Text("${it.pos} ${it.en} · ${it.zh}") }
    if (word.collocations.isNotEmpty()) {
        Heading(tr("搭配", "Collocations"))
        word.collocations.forEach {
            Text("${it.phrase} · ${it.meaningZh}")
            InteractiveEnglishText(it.clickableSegments, it.exampleEn, onLookup)
            Note(it.exampleZh)
        }
    }
    Examples(word.contextExamples, onLookup)
    if (word.synonyms.isNotEmpty()) {
        Heading(tr("近义词辨析", "Synonyms"))
        word.synonyms.forEach {
            Text("${it.word} · ${it.differenceZh}")
            Note(it.contrastExample)
        }
    }
    val etymology = word.etymologyNetwork
    if (etymology.rootAnalysisZh.isNotBlank() || etymology.relatedWords.isNotEmpty()) {
        Heading(tr("词源", "Etymology"))
        Note(etymology.rootAnalysisZh)
        etymology.relatedWords.forEach { Text("${it.word} ${it.pos} · ${it.zh}") }
    }
    if (word.chinglishWarnings.isNotEmpty()) {
        Heading(tr("中式英语提醒", "Chinglish warnings"))
        word.chinglishWarnings.forEach {
            Text("✗ ${it.mistake}  →  ✓ ${it.correction}")
            Note(it.reasonZh)
        }
    }
}

@Composable
private fun TranslationContent(translation: TranslationAnalysis, onLookup: (LookupInput) -> Unit) {
    Note(translation.sourceZh)
    val primary = translation.primaryTranslation
    InteractiveEnglishText(primary.clickableSegments, primary.en, onLookup, style = MaterialTheme.typography.titleMedium)
    Note(listOf(primary.tone, primary.explanationZh).filter { it.isNotBlank() }.joinToString(" · "))
    if (translation.alternativeTranslations.isNotEmpty()) {
        Heading(tr("其他译法", "Alternatives"))
        translation.alternativeTranslations.forEach {
            Note(it.tone)
            InteractiveEnglishText(it.clickableSegments, it.en, onLookup)
            Note(it.noteZh)
        }
    }
    if (translation.sentenceSkeletons.isNotEmpty()) {
        Heading(tr("句型", "Sentence patterns"))
        translation.sentenceSkeletons.forEach {
            Text(it.pattern)
            Note(it.meaningZh)
        }
    }
    if (translation.keyChunks.isNotEmpty()) {
        Heading(tr("关键词块", "Key chunks"))
        translation.keyChunks.forEach {
            Text("${it.chunk} · ${it.meaningZh}")
            Note(it.usageNoteZh)
        }
    }
    val pitfall = translation.chinglishPitfall
    if (pitfall.badTranslation.isNotBlank()) {
        Heading(tr("中式英语陷阱", "Chinglish pitfall"))
        Text("✗ ${pitfall.badTranslation}")
        Note(pitfall.reasonZh)
    }
}

@Composable
private fun SentenceContent(sentence: EnglishSentenceAnalysis, onLookup: (LookupInput) -> Unit) {
    InteractiveEnglishText(sentence.sourceSegments, sentence.sourceEn, onLookup, style = MaterialTheme.typography.titleMedium)
    Text(sentence.naturalTranslationZh)
    if (sentence.grammarBreakdownZh.isNotBlank()) {
        Heading(tr("语法", "Grammar"))
        Text(sentence.grammarBreakdownZh)
    }
    if (sentence.keyChunks.isNotEmpty()) {
        Heading(tr("关键词块", "Key chunks"))
        sentence.keyChunks.forEach {
            Text("${it.chunk} · ${it.meaningZh}")
            Note(it.inSentence)
            Note(it.usageNoteZh)
        }
    }
    if (sentence.typos.isNotEmpty()) {
        Heading(tr("拼写", "Typos"))
        sentence.typos.forEach {
            Text("${it.original}  →  ${it.suggestion}")
            Note(it.reason)
        }
    }
}
