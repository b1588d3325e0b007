/*
 * Builds the Compose shell of the app: providers for texts, layout direction and theme wrap every
 * screen, the root composable chooses between an update block, the library and an open project,
 * and a custom top bar lays out its parts. LatexLocals supplies the texts and a direction taken
 * from the language, then LatexTheme picks a light or dark scheme and exposes that choice through
 * LocalDarkTheme. LatexApp keeps the open project in remembered state and reruns resume or publish
 * work whenever window focus flips. Bar measures navigation first, then uses intrinsic widths to
 * decide whether the actions share the title row.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.bradania.latex.core.Appearance
import com.bradania.latex.core.Project
import com.bradania.latex.core.Texts

import kotlin.math.max

/**
 * These defaults apply only where no provider sits above; LatexTheme and LatexLocals provide the
 * real values.
 */
val LocalDarkTheme = staticCompositionLocalOf { false }
val LocalTexts = staticCompositionLocalOf { Texts.JA }

/** Bradania ブランドカラー。 */
private val Brand = Color(0xFF3B5CA3)

@Composable
fun Appearance.isDark() = when (this) {
    Appearance.SYSTEM -> isSystemInDarkTheme()
    Appearance.LIGHT -> false
    Appearance.DARK -> true
}

/** Bradania のブランドカラーで彩るテーマ。外観設定（自動 / ライト / ダーク）に従う。 */
@Composable
fun LatexTheme(appearance: Appearance = Appearance.SYSTEM, content: @Composable () -> Unit) {
    val dark = appearance.isDark()
    val scheme = if (dark) {
        // Dark mode swaps the brand blue for a lighter primary; every other colour role keeps the
        // Material defaults.
        darkColorScheme(primary = Color(0xFF9DB4E8))
    } else {
        lightColorScheme(primary = Brand)
    }
    // LocalDarkTheme is provided outside MaterialTheme so content can read the flag alongside the
    // colour scheme.
    CompositionLocalProvider(LocalDarkTheme provides dark) { MaterialTheme(colorScheme = scheme, content = content) }
}

/** 文言と文字方向を全体に渡す。方向は言語に従う。 */
@Composable
fun LatexLocals(
    texts: Texts,
    appearance: Appearance = Appearance.SYSTEM,
    content: @Composable () -> Unit,
) {
    // The direction comes only from the language flag, so texts and direction always switch
    // together.
    val dir = if (texts.language.rightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalTexts provides texts, LocalLayoutDirection provides dir) {
        // The theme sits inside the locals, so themed content already sees the chosen direction.
        LatexTheme(appearance, content)
    }
}

/**
 * 画面の入口。[startWith] があれば最初にそのプロジェクトを開き、
 * [compileOnOpen] のときはそのプロジェクトを開いた時だけコンパイルする。
 */
@Composable
fun LatexApp(
    model: AppModel,
    startWith: Project? = null,
    compileOnOpen: Boolean = false,
    onQuit: (() -> Unit)? = null,
) = LatexLocals(model.texts, model.settings.appearance) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.safeDrawingPadding()) {
            val focused = LocalWindowInfo.current.isWindowFocused
            // ウィンドウに戻ったら状態を確かめ直し、離れたらすぐ公開する
            LaunchedEffect(focused) {
                if (focused) {
                    model.resumed()
                    model.lookForBradania()
                    model.updates.checkIfStale()
                    model.bradaniaApps.resumed()
                } else {
                    // Losing focus only requests a publish; the resume checks above wait until
                    // focus returns.
                    model.bradania.publishSoon(0)
                }
            }
            // 有効・無効が変わるたびに受け入れを同期する
            val familyOn = model.bradania.enabled
            // Keyed on the flag, so this runs on first composition and again on each change.
            LaunchedEffect(familyOn) { model.bradania.syncAccepts() }
            // 更新が必須のときは画面を塞ぐ
            if (model.updates.blocks) AppUpdateBlock(model, onQuit)
            else {
                // remember has no key, so a later change to startWith is ignored once this state
                // exists.
                var open by remember { mutableStateOf(startWith) }
                // The notices are composed ahead of either screen and appear over whichever one is
                // showing.
                SignedOutNotice(model)
                FamilyRefusedNotice(model)
                AppUpdateNotice(model)
                // Copying the delegated var into a val lets the null check smart-cast it.
                val project = open
                if (project == null) {
                    LibraryScreen(model, onOpen = { open = it })
                } else {
                    // compileOnOpen is passed only while the open project equals startWith, so
                    // other projects opened from the library never get it; going back clears the
                    // selection and reloads the model.
                    ProjectScreen(
                        model,
                        project,
                        compileOnOpen = compileOnOpen && project == startWith,
                        onBack = { open = null; model.reload() },
                    )
                }
            }
        }
    }
}

/** 上部バー。幅が足りなければ操作を二段目に回す。 */
@Composable
fun Bar(
    title: String,
    navigation: @Composable (() -> Unit)? = null,
    actions: @Composable () -> Unit = {},
) {
    Surface(tonalElevation = 2.dp) {
        Layout(
            content = {
                Box { navigation?.invoke() }
                Text(
                    title,
                    Modifier.padding(horizontal = 8.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    style = MaterialTheme.typography.titleMedium.copy(textDirection = TextDirection.Content),
                )
                FlowRow(horizontalArrangement = Arrangement.End, itemVerticalAlignment = Alignment.CenterVertically) {
                    actions()
                }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        ) { measurables, constraints ->
            val (navigationMeasurable, titleMeasurable, actionsMeasurable) = measurables
            val rowHeight = 56.dp.roundToPx()
            val navigationPlaceable = navigationMeasurable.measure(Constraints(maxWidth = constraints.maxWidth))
            val navigationWidth = navigationPlaceable.width
            // 操作の本来の幅とタイトル用の余白が収まるなら一段にする
            val sideBySide =
                navigationWidth + actionsMeasurable.maxIntrinsicWidth(Int.MAX_VALUE) + 96.dp.roundToPx() <= constraints.maxWidth
            // Actions are measured at full width so FlowRow can wrap; the one-row decision uses
            // their max intrinsic width instead, e.g. width 400, navigation 48, actions 200 and 96
            // for the title gives 344 ≤ 400, one row, while actions at 300 give 444 > 400 and two
            // rows.
            val actionsPlaceable = actionsMeasurable.measure(Constraints(maxWidth = constraints.maxWidth))
            // In one row the title gets what is left after navigation and actions, e.g. 400 − 48 −
            // 200 = 152; in two rows it gets 352.
            val titlePlaceable = titleMeasurable.measure(
                Constraints(
                    maxWidth =
                        (constraints.maxWidth - navigationWidth - if (sideBySide) actionsPlaceable.width else 0)
                            .coerceAtLeast(0),
                ),
            )
            // Two rows add the actions' height plus 4dp, e.g. 56 + 48 + 4 = 108 at density 1.
            val height =
                if (sideBySide) rowHeight else rowHeight + actionsPlaceable.height + 4.dp.roundToPx()
            // The bar always takes the full max width and never drops below the min height.
            layout(constraints.maxWidth, max(height, constraints.minHeight)) {
                // Centres a child within the first row only, not the whole bar height.
                fun Placeable.center() = (rowHeight - this.height) / 2
                // placeRelative mirrors x under Rtl, so navigation lands at the right edge.
                navigationPlaceable.placeRelative(0, navigationPlaceable.center())
                titlePlaceable.placeRelative(navigationWidth, titlePlaceable.center())
                if (sideBySide) {
                    actionsPlaceable.placeRelative(
                        constraints.maxWidth - actionsPlaceable.width, actionsPlaceable.center(),
                    )
                } else {
                    // In two rows the actions start 4dp above the first row's bottom, on the end
                    // side.
                    actionsPlaceable.placeRelative(
                        constraints.maxWidth - actionsPlaceable.width, rowHeight - 4.dp.roundToPx(),
                    )
                }
            }
        }
    }
}

/** Tells that the server ended the session, until it is dismissed. */
@Composable
fun SignedOutNotice(model: AppModel) {
    val t = LocalTexts.current
    // The dialog shows while the flag is true; dismissing calls the account's dismiss method.
    if (model.account.signedOutByServer) {
        NoticeDialog(t.notice, t.signedOutNotice, onDismiss = model.account::dismissSignedOutNotice)
    }
}
