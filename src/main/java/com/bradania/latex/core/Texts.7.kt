package com.bradania.latex.core

import kotlin.properties.ReadOnlyProperty

/**
 * Each property reads through its delegate on every access. The shared text delegate caches
 * nothing, so lookup runs again each time.
 */
class Texts {
    /**
     * The property name is the lookup key, so renaming a property changes which entry it reads.
     * Rename the entry along with it.
     */
    val aiAsk: String by text
    val aiDeviceUnavailable: String by text
    val aiSettings: String by text
    /**
     * Properties that take arguments hold functions and call phrase() once per property, unlike
     * the single shared text delegate.
     */
    val aiAsking: (String) -> String by phrase()
    val aiSent: String by text
    val aiSuggestion: (String) -> String by phrase()
    val aiUndo: String by text
    val aiApply: String by text
    val aiApplyCompile: String by text
    val planAiFix: String by text
    val aiFiling: (String, String) -> String by phrase()
    val aiOnlineNumber: (String) -> String by phrase()
    val aiReport: String by text
    val aiTermsRead: String by text
    val aiTermsAccept: String by text

    val historyTitle: String by text
    val fileHistory: String by text
    val historyEmpty: String by text
    val historyEmptyKept: String by text
    val historyEmptyOff: String by text
    val historyEmptyPro: String by text
    val historySaved: String by text
    val historyCompiled: String by text
    val historyOpened: String by text
    val historyOutside: String by text
    val historyRestored: (String) -> String by phrase()
    val historySame: String by text
    val historyDiff: String by text
    val historyUnreadable: String by text
    val restoreVersion: String by text
    val restoreTitle: String by text
    val restoreBody: String by text
    val historyKeep: String by text
    val historyDays: String by text
    val daysN: (Int) -> String by phrase()
    val historyLimit: String by text
    val historyFooter: String by text
    val historyProFooter: String by text
    val historyUsage: String by text
    val historyDeleteAll: String by text
    val historyDeleteTitle: String by text
    val historyDeleteBody: String by text

    val mathRead: String by text
    val mathDraw: String by text
    val mathCamera: String by text
    val mathClipboard: String by text
    val mathPadHint: String by text
    val mathPen: String by text
    val mathEraser: String by text
    val mathClear: String by text
    val mathCropHint: String by text
    val mathReadButton: String by text
    val mathFailed: String by text
    val mathInline: String by text
    val mathDisplay: String by text
    val mathAnother: String by text
    val mathEngineComputer: String by text
    val mathModelNeeded: (String) -> String by phrase()
    val mathDownload: String by text
    val mathDownloading: String by text
    val mathStopDownload: String by text
    val mathDownloadFailed: (String) -> String by phrase()
    val mathHandwritingWhere: String by text
    val mathIntelMac: String by text
    val mathIntelMacOwnKey: String by text
    val mathSettings: String by text
    val mathModel: String by text
    val mathDownloaded: String by text
    val mathRemoveModel: String by text
    val mathDeviceFooter: String by text

    val aiOwnComputer: String by text
    val aiFooterOwnComputer: String by text
    val computerPair: String by text
    val computerPaired: String by text
    val computerUnpair: String by text
    val computerHowTo: String by text
    val computerScan: String by text
    val computerPickPc: String by text
    val computerSearching: String by text
    val computerCodePrompt: (String) -> String by phrase()
    val computerPairButton: String by text
    val computerWindowClosed: String by text
    val computerCodeWrong: String by text
    val computerNotOurs: String by text
    val computerScanUnavailable: String by text
    val computerUnreachable: String by text
    val computerRefused: String by text
    val computerNoEngine: String by text
    val computerFailed: String by text

    val hostTitle: String by text
    val hostSwitch: String by text
    val hostFooter: String by text
    val hostListening: (String) -> String by phrase()
    val hostNoNetwork: String by text
    val hostFailed: String by text
    val hostStopped: String by text

    /**
     * text is typed ReadOnlyProperty<Texts, String>, so it can back only String properties of
     * Texts, and being private it is usable only inside this class.
     */
    companion object {
        // One shared delegate serves every plain text; the property name picks the entry.
        private val text: ReadOnlyProperty<Texts, String> =
            ReadOnlyProperty { texts, property -> texts.lookup(property.name) }
    }
}
