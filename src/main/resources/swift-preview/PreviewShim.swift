// Renders one SwiftUI preview of the host app and streams it to the host over loopback TCP:
// `HELLO <token>`, then `META <w> <h>`, `READY` or `ERROR <reason>`, and `FRAME <n>` + image bytes.
// JSON lines from the host carry input (pointer, wheel, key, text) and `configure`.
import DeveloperToolsSupport
import Foundation
import MachO
import SwiftUI
import UIKit

/// The launch variables `<P>_PREVIEW_*` (simctl has removed their `SIMCTL_CHILD_` prefix).
private struct PreviewSettings {
    var port: UInt16 = 0
    var token = ""
    var file = ""
    var line = 0
    var index = 0
    var kind = "macro"
    var title = ""
    var appearance = "light"

    init() {
        let env = ProcessInfo.processInfo.environment
        guard let portKey = env.keys.first(where: { $0.hasSuffix("_PREVIEW_PORT") }) else { return }
        let prefix = String(portKey.dropLast("PORT".count))
        port = UInt16(env[portKey] ?? "") ?? 0
        token = env[prefix + "TOKEN"] ?? ""
        file = env[prefix + "FILE"] ?? ""
        line = Int(env[prefix + "LINE"] ?? "") ?? 0
        index = Int(env[prefix + "INDEX"] ?? "") ?? 0
        kind = env[prefix + "KIND"] ?? "macro"
        title = env[prefix + "TITLE"] ?? ""
        appearance = env[prefix + "APPEARANCE"] ?? "light"
    }
}

private struct PreviewError: Error {
    let message: String
}

/// A TCP connection to the host on 127.0.0.1 (the simulator shares the host's loopback).
private final class PreviewConnection {
    private let fd: Int32
    private let writes = DispatchQueue(label: "preview-shim.write")

    init?(port: UInt16) {
        let fd = socket(AF_INET, SOCK_STREAM, 0)
        guard fd >= 0 else { return nil }
        var address = sockaddr_in()
        address.sin_len = UInt8(MemoryLayout<sockaddr_in>.size)
        address.sin_family = sa_family_t(AF_INET)
        address.sin_port = port.bigEndian
        address.sin_addr.s_addr = inet_addr("127.0.0.1")
        let connected = withUnsafePointer(to: &address) {
            $0.withMemoryRebound(to: sockaddr.self, capacity: 1) {
                connect(fd, $0, socklen_t(MemoryLayout<sockaddr_in>.size))
            }
        }
        guard connected == 0 else {
            Darwin.close(fd)
            return nil
        }
        var one: Int32 = 1
        setsockopt(fd, SOL_SOCKET, SO_NOSIGPIPE, &one, socklen_t(MemoryLayout<Int32>.size))
        self.fd = fd
    }

    func send(_ data: Data) {
        writes.async { [fd] in
            data.withUnsafeBytes { raw in
                var offset = 0
                while offset < raw.count {
                    let written = write(fd, raw.baseAddress! + offset, raw.count - offset)
                    if written <= 0 { return }
                    offset += written
                }
            }
        }
    }

    func sendLine(_ line: String) {
        send(Data((line + "\n").utf8))
    }

    /// Reads lines on a background thread until EOF; each line and the end are handled on the main queue.
    func readLines(_ onLine: @escaping (String) -> Void, onEnd: @escaping () -> Void) {
        Thread { [fd] in
            var pending = Data()
            var buffer = [UInt8](repeating: 0, count: 64 * 1024)
            while true {
                let count = read(fd, &buffer, 64 * 1024)
                if count <= 0 { break }
                pending.append(contentsOf: buffer[0..<count])
                while let newline = pending.firstIndex(of: 10) {
                    let line = String(decoding: pending[pending.startIndex..<newline], as: UTF8.self)
                    pending.removeSubrange(pending.startIndex...newline)
                    DispatchQueue.main.async { onLine(line) }
                }
            }
            DispatchQueue.main.async(execute: onEnd)
        }.start()
    }

    func close() {
        Darwin.close(fd)
    }
}

/// Finds the view of the requested preview in the host app.
private enum PreviewLookup {
    static func view(_ settings: PreviewSettings) throws -> AnyView {
        if settings.kind == "provider" {
            let module = String((Bundle.main.infoDictionary?["CFBundleExecutable"] as? String ?? "")
                .map { $0.isLetter || $0.isNumber ? $0 : "_" })
            guard let provider = _typeByName("\(module).\(settings.title)") as? any PreviewProvider.Type else {
                throw PreviewError(message: "No preview provider named \(settings.title)")
            }
            return AnyView(provider.previews)
        }
        let fileName = (settings.file as NSString).lastPathComponent
        let inFile = registries()
            .filter { $0.fileID == fileName || $0.fileID.hasSuffix("/" + fileName) }
            .sorted { $0.line < $1.line }
        let chosen = inFile.first { $0.line == settings.line }
            ?? (inFile.indices.contains(settings.index) ? inFile[settings.index] : nil)
        guard let registry = chosen else {
            throw PreviewError(message: "No preview at line \(settings.line) of \(fileName)")
        }
        let preview = try registry.makePreview()
        guard let view = content(of: preview) else {
            throw PreviewError(message: "The preview at line \(registry.line) has no view to show")
        }
        return view
    }

    /// The one step that looks inside a `Preview`: it offers no public accessor for its content, so
    /// its stored values are searched for the view, or the closure that makes it.
    private static func content(of value: Any, depth: Int = 0) -> AnyView? {
        if let view = value as? any View { return AnyView(view) }
        if let make = value as? () -> any View { return AnyView(make()) }
        guard depth < 8 else { return nil }
        for child in Mirror(reflecting: value).children {
            if let view = content(of: child.value, depth: depth + 1) { return view }
        }
        return nil
    }

    /// The `#Preview` registry types of the executable and its `.debug.dylib`, read from their
    /// Swift protocol conformance records.
    private static func registries() -> [any PreviewRegistry.Type] {
        let executable = Bundle.main.infoDictionary?["CFBundleExecutable"] as? String ?? ""
        var found: [any PreviewRegistry.Type] = []
        for image in 0..<_dyld_image_count() {
            guard let name = _dyld_get_image_name(image).map({ String(cString: $0) }),
                  name.hasSuffix("/" + executable) || name.hasSuffix("/" + executable + ".debug.dylib"),
                  let header = _dyld_get_image_header(image) else { continue }
            var size: UInt = 0
            let header64 = UnsafeRawPointer(header).assumingMemoryBound(to: mach_header_64.self)
            guard let section = getsectiondata(header64, "__TEXT", "__swift5_proto", &size) else { continue }
            let records = UnsafeRawPointer(section)
            for offset in stride(from: 0, to: Int(size), by: 4) {
                guard let descriptor = relative(records + offset, indirect: false),
                      let registry = conformingType(descriptor) as? any PreviewRegistry.Type else { continue }
                found.append(registry)
            }
        }
        return found
    }

    /// The type of a conformance descriptor (protocol, type reference, witness table, flags) when
    /// its protocol is named PreviewRegistry.
    private static func conformingType(_ descriptor: UnsafeRawPointer) -> Any.Type? {
        guard let proto = relative(descriptor, indirect: true),
              let protoName = relative(proto + 8, indirect: false),
              String(cString: protoName.assumingMemoryBound(to: CChar.self)) == "PreviewRegistry" else { return nil }
        let flags = (descriptor + 12).load(as: UInt32.self)
        let typeDescriptor: UnsafeRawPointer?
        switch (flags >> 3) & 7 {
        case 0: typeDescriptor = relative(descriptor + 4, indirect: false)
        case 1: typeDescriptor = relative(descriptor + 4, indirect: false)?.load(as: UnsafeRawPointer?.self)
        default: return nil
        }
        // A type context descriptor: flags, parent, name, then its metadata accessor.
        guard let type = typeDescriptor, let accessor = relative(type + 12, indirect: false) else { return nil }
        let metadata = unsafeBitCast(accessor, to: (@convention(c) (Int) -> UnsafeRawPointer?).self)(0)
        return metadata.map { unsafeBitCast($0, to: Any.Type.self) }
    }

    /// Follows a 32-bit relative pointer; an indirectable one with its low bit set points at a pointer.
    private static func relative(_ field: UnsafeRawPointer, indirect: Bool) -> UnsafeRawPointer? {
        let offset = Int(field.load(as: Int32.self))
        if offset == 0 { return nil }
        if indirect && offset & 1 != 0 {
            return (field + (offset & ~1)).load(as: UnsafeRawPointer?.self)
        }
        return field + offset
    }
}

private weak var capturedResponder: UIResponder?

private extension UIResponder {
    @objc func previewShimCapture(_ sender: Any?) {
        capturedResponder = self
    }
}

/// Hosts the preview in the key window, sends its frames and applies the host's input.
private final class PreviewShim {
    private var settings: PreviewSettings
    private let connection: PreviewConnection
    private var window: UIWindow?
    private var timer: Timer?
    private var lastFrame = Data()
    private var pressed = false

    init(settings: PreviewSettings, connection: PreviewConnection) {
        self.settings = settings
        self.connection = connection
    }

    func show() {
        let scenes = UIApplication.shared.connectedScenes.compactMap { $0 as? UIWindowScene }
        guard let window = scenes.flatMap({ $0.windows }).first(where: { $0.isKeyWindow })
            ?? scenes.first?.windows.first
            ?? scenes.first.map({ UIWindow(windowScene: $0) }) else {
            // No scene yet: try again shortly.
            DispatchQueue.main.asyncAfter(deadline: .now() + 0.2) { self.show() }
            return
        }
        let view: AnyView
        do {
            view = try PreviewLookup.view(settings)
        } catch {
            let message = (error as? PreviewError)?.message ?? "\(error)"
            connection.sendLine("ERROR " + String(message.replacingOccurrences(of: "\n", with: " ").prefix(900)))
            return
        }
        let host = UIHostingController(rootView: view)
        host.overrideUserInterfaceStyle = settings.appearance == "dark" ? .dark : .light
        window.rootViewController = host
        window.makeKeyAndVisible()
        self.window = window
        lastFrame = Data()
        connection.sendLine("META \(Int(window.bounds.width)) \(Int(window.bounds.height))")
        connection.sendLine("READY")
        if timer == nil {
            timer = Timer.scheduledTimer(withTimeInterval: 1.0 / 12, repeats: true) { [weak self] _ in self?.sendFrame() }
        }
    }

    func stop() {
        timer?.invalidate()
        timer = nil
        connection.close()
        shim = nil
    }

    private func sendFrame() {
        guard let window = window else { return }
        let bounds = window.bounds
        let image = UIGraphicsImageRenderer(bounds: bounds).pngData { _ in
            _ = window.drawHierarchy(in: bounds, afterScreenUpdates: false)
        }
        guard image != lastFrame else { return }
        lastFrame = image
        connection.send(Data("FRAME \(image.count)\n".utf8) + image)
    }

    func handle(_ line: String) {
        guard let message = (try? JSONSerialization.jsonObject(with: Data(line.utf8))) as? [String: Any],
              let type = message["type"] as? String else { return }
        let point = CGPoint(x: message["x"] as? Double ?? 0, y: message["y"] as? Double ?? 0)
        switch type {
        case "pointer":
            let kind = message["kind"] as? String
            if kind == "down" {
                pressed = true
            } else if kind == "up" && pressed {
                pressed = false
                tap(at: point)
            }
        case "wheel":
            scroll(at: point, dx: message["dx"] as? Double ?? 0, dy: message["dy"] as? Double ?? 0)
        case "key":
            guard message["down"] as? Bool ?? true, let input = firstResponder() else { return }
            switch message["key"] as? String ?? "" {
            case "Backspace": input.deleteBackward()
            case "Enter": input.insertText("\n")
            default: break
            }
        case "text":
            if let text = message["text"] as? String { firstResponder()?.insertText(text) }
        case "configure":
            settings.file = message["file"] as? String ?? settings.file
            settings.index = message["index"] as? Int ?? settings.index
            settings.line = message["line"] as? Int ?? settings.line
            settings.kind = message["kind"] as? String ?? settings.kind
            settings.title = message["title"] as? String ?? settings.title
            settings.appearance = message["appearance"] as? String ?? settings.appearance
            show()
        default:
            break
        }
    }

    private func tap(at point: CGPoint) {
        guard let window = window, let hit = window.hitTest(point, with: nil) else { return }
        var view: UIView? = hit
        while let current = view {
            if let control = current as? UIControl {
                control.sendActions(for: .touchUpInside)
                return
            }
            view = current.superview
        }
        _ = element(in: window, at: point)?.accessibilityActivate()
    }

    /// The innermost accessibility element whose frame holds [point].
    private func element(in object: NSObject, at point: CGPoint) -> NSObject? {
        let children = (object.accessibilityElements as? [NSObject]) ?? (object as? UIView)?.subviews ?? []
        for child in children {
            if let found = element(in: child, at: point) { return found }
        }
        return object.isAccessibilityElement && object.accessibilityFrame.contains(point) ? object : nil
    }

    private func scroll(at point: CGPoint, dx: Double, dy: Double) {
        var view = window?.hitTest(point, with: nil)
        while let current = view, !(current is UIScrollView) { view = current.superview }
        guard let scrollView = view as? UIScrollView else { return }
        let inset = scrollView.adjustedContentInset
        let maxX = max(-inset.left, scrollView.contentSize.width - scrollView.bounds.width + inset.right)
        let maxY = max(-inset.top, scrollView.contentSize.height - scrollView.bounds.height + inset.bottom)
        let offset = scrollView.contentOffset
        scrollView.setContentOffset(
            CGPoint(x: min(max(offset.x + dx, -inset.left), maxX), y: min(max(offset.y + dy, -inset.top), maxY)),
            animated: false
        )
    }

    private func firstResponder() -> UIKeyInput? {
        capturedResponder = nil
        UIApplication.shared.sendAction(#selector(UIResponder.previewShimCapture(_:)), to: nil, from: nil, for: nil)
        return capturedResponder as? UIKeyInput
    }
}

private var shim: PreviewShim?

/// Called by PreviewBoot.m on the main queue once the app has finished launching.
@_cdecl("preview_shim_start")
public func previewShimStart() {
    let settings = PreviewSettings()
    guard settings.port != 0, let connection = PreviewConnection(port: settings.port) else { return }
    connection.sendLine("HELLO \(settings.token)")
    let started = PreviewShim(settings: settings, connection: connection)
    shim = started
    connection.readLines({ started.handle($0) }, onEnd: { started.stop() })
    started.show()
}
