package com.bradania.latex.desktop

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import kotlin.text.Charsets

/**
 * [Sealer] over the Windows Data Protection API (`crypt32!CryptProtectData`),
 * called through the JDK Foreign Function & Memory API.
 *
 * DPAPI binds the ciphertext to the Windows user account that encrypted it.
 * [entropy] is not secret, but it does keep these bytes from being decrypted
 * by an unrelated DPAPI caller in the same account.
 */
object Dpapi : Sealer {
    /**
     * Makes DPAPI fail instead of showing a prompt, so a call never blocks waiting on a dialog.
     */
    private const val CRYPTPROTECT_UI_FORBIDDEN = 0x1

    private val entropy = "BradaniaLaTeX.Secrets.v1".toByteArray(Charsets.UTF_8)
    private val arena = Arena.global()
    private val linker = Linker.nativeLinker()
    /**
     * Loaded on first use and kept by the global arena for the life of the process.
     */
    private val crypt32 by lazy { SymbolLookup.libraryLookup("crypt32", arena) }
    private val kernel32 by lazy { SymbolLookup.libraryLookup("kernel32", arena) }

    // struct DATA_BLOB { DWORD cbData; BYTE* pbData; }
    private val blob = MemoryLayout.structLayout(
        ValueLayout.JAVA_INT.withName("cbData"),
        MemoryLayout.paddingLayout(4),
        ValueLayout.ADDRESS.withName("pbData"),
    )

    // BOOL CryptProtectData/CryptUnprotectData(DATA_BLOB*, LPCWSTR, DATA_BLOB*,
    //  PVOID, CRYPTPROTECT_PROMPTSTRUCT*, DWORD, DATA_BLOB*) -- both functions
    //  share this signature and differ only in which exported symbol they bind.
    private val descriptor = FunctionDescriptor.of(
        ValueLayout.JAVA_INT,
        ValueLayout.ADDRESS,
        ValueLayout.ADDRESS,
        ValueLayout.ADDRESS,
        ValueLayout.ADDRESS,
        ValueLayout.ADDRESS,
        ValueLayout.JAVA_INT,
        ValueLayout.ADDRESS,
    )
    private val protect by lazy {
        linker.downcallHandle(crypt32.find("CryptProtectData").orElseThrow(), descriptor)
    }
    private val unprotect by lazy {
        linker.downcallHandle(crypt32.find("CryptUnprotectData").orElseThrow(), descriptor)
    }
    private val localFree by lazy {
        val s = kernel32.find("LocalFree").orElseThrow()
        linker.downcallHandle(
            s, FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
        )
    }

    override fun seal(plain: ByteArray) = call(protect, plain)
    override fun open(sealed: ByteArray) = call(unprotect, sealed)

    /**
     * The confined arena frees the input blobs and the output struct on exit. Only the buffer
     * DPAPI allocates needs LocalFree.
     */
    private fun call(handle: MethodHandle, data: ByteArray): ByteArray =
        Arena.ofConfined().use { a ->
            val output = a.allocate(blob)
            val ok = handle.invokeWithArguments(
                blobOf(a, data),
                MemorySegment.NULL,
                blobOf(a, entropy),
                MemorySegment.NULL,
                MemorySegment.NULL,
                CRYPTPROTECT_UI_FORBIDDEN,
                output,
            ) as Int
            // BOOL result: zero means failure. The output blob is then unfilled, so there is
            // nothing to free.
            if (ok == 0) error("DPAPI call failed")
            val len = output.get(ValueLayout.JAVA_INT, 0)
            // Offset 8, not 4, because of the 4 padding bytes after cbData in the blob layout.
            val ptr = output.get(ValueLayout.ADDRESS, 8)
            // The native pointer arrives as a zero-length segment. It is resized to cbData and
            // copied out before the buffer is released.
            val out = ptr.reinterpret(len.toLong()).toArray(ValueLayout.JAVA_BYTE)
            // The output buffer belongs to DPAPI and must go back through LocalFree, never through
            // the arena.
            localFree.invokeWithArguments(ptr) // LocalFree
            out
        }

    private fun blobOf(a: Arena, bytes: ByteArray): MemorySegment {
        val s = a.allocate(blob)
        // Empty input still gets one byte of storage, so pbData always points somewhere.
        val ptr = if (bytes.isEmpty()) a.allocate(1L) else a.allocateFrom(ValueLayout.JAVA_BYTE, *bytes.copyOf())
        s.set(ValueLayout.JAVA_INT, 0, bytes.size)
        s.set(ValueLayout.ADDRESS, 8, ptr)
        return s
    }
}
