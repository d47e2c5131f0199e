package com.ixtato.player.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import java.awt.Rectangle
import java.awt.Window

/**
 * Borderless full-screen: the window covers the whole monitor and has no
 * title bar or borders, while staying a normal, non-exclusive window.
 *
 * Implemented directly against Win32 via JNA.
 */
object BorderlessFullscreen {
    /** Borderless fullscreen is implemented with Win32 APIs (JNA) — no-op
     *  elsewhere so callers can `if (BorderlessFullscreen.supported)`. */
    val supported: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

    // Observable so composables can react to whether borderless fullscreen is active.
    var active by mutableStateOf(false)
        private set

    /** The bounds to restore to, plus whether the window was maximized before
     *  entering fullscreen. */
    var normalBounds: Rectangle? = null
        private set
    var normalMaximized = false
        private set

    private var savedStyle = 0
    private var savedExStyle = 0
    private var savedRect: WinDef.RECT? = null

    /**
     * Loaded only on first use, so non-Windows platforms never try to bind user32.
     */
    private val u32: U32 by lazy { Native.load("user32", U32::class.java) }

    // Win32 constants.
    private const val GWL_STYLE = -16
    private const val GWL_EXSTYLE = -20
    private const val WS_CAPTION = 0x00C00000
    private const val WS_THICKFRAME = 0x00040000
    private const val WS_EX_DLGMODALFRAME = 0x00000001
    private const val WS_EX_WINDOWEDGE = 0x00000100
    private const val WS_EX_CLIENTEDGE = 0x00000200
    private const val WS_EX_STATICEDGE = 0x00020000
    private const val SWP_NOZORDER = 0x0004
    private const val SWP_NOACTIVATE = 0x0010
    private const val SWP_FRAMECHANGED = 0x0020
    private const val MONITOR_DEFAULTTONEAREST = 0x00000002
    private const val WM_SYSCOMMAND = 0x0112
    private const val SC_RESTORE = 0xF120
    private const val SC_MAXIMIZE = 0xF030

    /** Toggle borderless full-screen for [window]. No-op on non-Windows platforms. */
    fun toggle(window: java.awt.Window) {
        if (active) exit(window) else enter(window)
    }

    fun enter(window: java.awt.Window) {
        if (active) return
        val hwnd = hwnd(window) ?: return
        normalMaximized = u32.IsZoomed(hwnd)
        // Restore first, so the bounds and rect saved below are the normal-size window, not the
        // maximized one; exit re-maximizes from these.
        if (normalMaximized) u32.SendMessageW(hwnd, WM_SYSCOMMAND, WinDef.WPARAM(SC_RESTORE.toLong()), WinDef.LPARAM(0))
        normalBounds = window.bounds
        savedStyle = u32.GetWindowLongW(hwnd, GWL_STYLE)
        savedExStyle = u32.GetWindowLongW(hwnd, GWL_EXSTYLE)
        val rect = WinDef.RECT()
        u32.GetWindowRect(hwnd, rect)
        savedRect = rect

        // Clearing the caption and thick frame removes the title bar and resize border while the
        // window stays an ordinary, non-exclusive one.
        u32.SetWindowLongW(hwnd, GWL_STYLE, savedStyle and (WS_CAPTION or WS_THICKFRAME).inv())
        u32.SetWindowLongW(
            hwnd, GWL_EXSTYLE,
            savedExStyle and (WS_EX_DLGMODALFRAME or WS_EX_WINDOWEDGE or WS_EX_CLIENTEDGE or WS_EX_STATICEDGE).inv(),
        )

        val m = monitorRect(hwnd)
        // SWP_FRAMECHANGED makes Windows recompute the non-client area after the style change;
        // without it the old frame can still be drawn.
        u32.SetWindowPos(
            hwnd, null, m.left, m.top, m.right - m.left, m.bottom - m.top,
            SWP_NOZORDER or SWP_FRAMECHANGED or SWP_NOACTIVATE,
        )
        markTaskbarFullscreen(hwnd, true)
        active = true
    }

    fun exit(window: java.awt.Window) {
        if (!active) return
        // Cleared before the HWND lookup, so a failed lookup still leaves the state as not active
        // rather than stuck in fullscreen.
        active = false
        val hwnd = hwnd(window) ?: return
        markTaskbarFullscreen(hwnd, false)
        // Styles are restored before the resize so the outer rect saved in enter again includes
        // the frame it was measured with.
        u32.SetWindowLongW(hwnd, GWL_STYLE, savedStyle)
        u32.SetWindowLongW(hwnd, GWL_EXSTYLE, savedExStyle)
        // savedRect is the outer window rect from GetWindowRect, so it is reapplied as is with
        // SetWindowPos.
        savedRect?.let {
            u32.SetWindowPos(
                hwnd, null, it.left, it.top, it.right - it.left, it.bottom - it.top,
                SWP_NOZORDER or SWP_FRAMECHANGED or SWP_NOACTIVATE,
            )
        }
        // Re-maximize if the window was maximized before entering fullscreen.
        if (normalMaximized) {
            u32.SendMessageW(hwnd, WM_SYSCOMMAND, WinDef.WPARAM(SC_MAXIMIZE.toLong()), WinDef.LPARAM(0))
        }
    }

    internal fun hwnd(window: java.awt.Window): WinDef.HWND? {
        if (!supported) return null
        // A window without a native peer yet makes the lookup fail, which becomes null and turns
        // enter and exit into no-ops.
        return runCatching { WinDef.HWND(Native.getWindowPointer(window)) }.getOrNull()
    }

    internal fun monitorRect(hwnd: WinDef.HWND): WinDef.RECT {
        // NEAREST means a window partly off-screen or between monitors still gets a monitor
        // handle.
        val hMonitor = u32.MonitorFromWindow(hwnd, MONITOR_DEFAULTTONEAREST)
        val info = WinUser.MONITORINFO()
        u32.GetMonitorInfoW(hMonitor, info)
        // rcMonitor is the full monitor area, including any taskbar, unlike rcWork.
        return info.rcMonitor
    }

    /** Current outer rect of the window. */
    internal fun windowRect(hwnd: WinDef.HWND): WinDef.RECT {
        val rect = WinDef.RECT()
        u32.GetWindowRect(hwnd, rect)
        return rect
    }

    /** The HWND's current `GWL_STYLE` bitmask. */
    internal fun style(hwnd: WinDef.HWND): Int = u32.GetWindowLongW(hwnd, GWL_STYLE)

    internal fun isIconic(hwnd: WinDef.HWND): Boolean = u32.IsIconic(hwnd)

    internal fun setForeground(hwnd: WinDef.HWND): Boolean = u32.SetForegroundWindow(hwnd)

    /**
     * Exposes the caption bits so callers can test style(hwnd) for a title bar.
     */
    const val WS_CAPTION_BITS = WS_CAPTION

    private interface U32 : StdCallLibrary {
        fun GetWindowLongW(hWnd: WinDef.HWND, nIndex: Int): Int
        fun SetWindowLongW(hWnd: WinDef.HWND, nIndex: Int, dwNewLong: Int): Int
        fun SetWindowPos(
            hWnd: WinDef.HWND, hWndInsertAfter: WinDef.HWND?,
            x: Int, y: Int, cx: Int, cy: Int, uFlags: Int,
        ): Boolean
        fun GetWindowRect(hWnd: WinDef.HWND, rect: WinDef.RECT): Boolean
        fun MonitorFromWindow(hWnd: WinDef.HWND, dwFlags: Int): WinUser.HMONITOR
        fun GetMonitorInfoW(hMonitor: WinUser.HMONITOR, info: WinUser.MONITORINFO): Boolean
        fun SendMessageW(hWnd: WinDef.HWND, msg: Int, wParam: WinDef.WPARAM, lParam: WinDef.LPARAM): WinDef.LRESULT
        fun IsZoomed(hWnd: WinDef.HWND): Boolean
        fun IsIconic(hWnd: WinDef.HWND): Boolean
        fun SetForegroundWindow(hWnd: WinDef.HWND): Boolean
    }

    // COM flags.
    private const val CLSCTX_INPROC_SERVER = 0x1
    private const val COINIT_APARTMENTTHREADED = 0x2

    /** Marks [hwnd] as fullscreen (or not) for the taskbar through
     *  ITaskbarList2::MarkFullscreenWindow. Any failure is ignored. */
    private fun markTaskbarFullscreen(hwnd: WinDef.HWND, on: Boolean) {
        runCatching {
            /** Calls the COM method at vtable slot [index] on [obj] and returns its HRESULT. */
            fun call(vtbl: Pointer, obj: Pointer, index: Int, vararg args: Any): Int {
                val fn = Function.getFunction(
                    vtbl.getPointer(index.toLong() * Native.POINTER_SIZE),
                    Function.ALT_CONVENTION, // stdcall, as COM uses
                )
                // The object pointer is prepended because COM methods take the interface itself as
                // the first argument.
                return fn.invokeInt(arrayOf(obj, *args))
            }

            // A failing or repeated CoInitializeEx on this thread is not checked, since
            // CoCreateInstance's HRESULT decides whether to go on.
            Ole32.INSTANCE.CoInitializeEx(null, COINIT_APARTMENTTHREADED)
            val ppInstance = PointerByReference()
            val hr = Ole32.INSTANCE.CoCreateInstance(
                Guid.GUID("{56FDF344-FD6D-11d0-958A-006097C9A090}"), // CLSID_TaskbarList
                null,
                CLSCTX_INPROC_SERVER,
                Guid.GUID("{602D4995-B13A-429b-A66E-1935E44F4317}"), // IID_ITaskbarList2
                ppInstance,
            )
            // A failed CoCreateInstance leaves no interface to call, so the taskbar mark is
            // skipped and the window change still stands.
            if (hr.toInt() != 0) return
            val obj = ppInstance.value
            // A COM object's first field points to its vtable, and every method takes the object
            // pointer as its first argument.
            val vtbl = obj.getPointer(0)
            // Slots 0–2 are IUnknown's, 3–7 ITaskbarList's, 8 is
            // ITaskbarList2::MarkFullscreenWindow.
            call(vtbl, obj, 3) // ITaskbarList::HrInit
            call(vtbl, obj, 8, hwnd.pointer, if (on) 1 else 0) // MarkFullscreenWindow
            call(vtbl, obj, 2) // IUnknown::Release
        }
    }
}
