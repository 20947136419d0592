#!/usr/bin/env python3
"""A local stand-in for the GitHub release server that AppUpdates.kt talks to; not the real service.

It answers over HTTPS for the two host names in AppUpdates' RELEASES_API and RELEASES_DOWNLOAD:
  GET https://api.github.com/repos/example-owner/Lexi/releases   the releases list, built from FOLDER
  GET https://github.com/example-owner/Lexi/releases/download/<tag>/<file>   the file from FOLDER
Every FOLDER/Lexi-vX.Y.Z-preview.apk is a release tagged vX.Y.Z-preview whose notes are
FOLDER/Lexi-vX.Y.Z-preview.md (if present) and whose one asset carries the file's size and SHA-256.
The folder is read on every request, so files can be added or removed while it runs.

Start (as root, since the URLs need port 443):
    python3 stubs/release-server.py FOLDER [--state DIR]
It makes a self-signed certificate for both host names, a PKCS12 trust store holding it and a hosts
file in DIR (default /tmp/lexi-release-server), and prints the JVM flags that point a run at it:
    -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/truststore.p12
    -Djavax.net.ssl.trustStorePassword=changeit
"""
import argparse, hashlib, http.server, json, os, ssl, subprocess

HOSTS = ["api.github.com", "github.com"]
LIST_PATH = "/repos/example-owner/Lexi/releases"
DOWNLOAD_PATH = "/example-owner/Lexi/releases/download/"
PASSWORD = "changeit"


def releases(folder):
    out = []
    for name in sorted(os.listdir(folder), reverse=True):
        if not (name.startswith("Lexi-v") and name.endswith(".apk")):
            continue
        tag = name[len("Lexi-"):-len(".apk")]
        with open(os.path.join(folder, name), "rb") as f:
            data = f.read()
        notes = os.path.join(folder, f"Lexi-{tag}.md")
        body = open(notes, encoding="utf-8").read() if os.path.isfile(notes) else f"Lexi {tag} (stand-in release)."
        out.append({"tag_name": tag, "draft": False, "body": body, "assets": [{
            "name": name, "state": "uploaded", "size": len(data),
            "digest": "sha256:" + hashlib.sha256(data).hexdigest()}]})
    return out


def make_trust(state):
    os.makedirs(state, exist_ok=True)
    cert, key, store = (os.path.join(state, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    san = ",".join("DNS:" + h for h in HOSTS)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-keyout", key, "-out", cert, "-subj", "/CN=Lexi release stand-in",
                    "-addext", "subjectAltName=" + san], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "lexi-release-stand-in", "-file", cert,
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", PASSWORD], check=True, capture_output=True)
    hosts = os.path.join(state, "hosts")
    with open(hosts, "w") as f:
        f.write("127.0.0.1 " + " ".join(HOSTS) + "\n")
    return cert, key, f"-Djdk.net.hosts.file={hosts} -Djavax.net.ssl.trustStore={store} -Djavax.net.ssl.trustStorePassword={PASSWORD}"


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the GitHub release server used by AppUpdates.")
    parser.add_argument("folder", help="folder holding Lexi-vX.Y.Z-preview.apk files (and optional .md notes)")
    parser.add_argument("--state", default="/tmp/lexi-release-server", help="where the certificate, trust store and hosts file go")
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    folder = os.path.abspath(args.folder)

    class Handler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            path = self.path.split("?")[0]
            if path == LIST_PATH:
                self.send(200, json.dumps(releases(folder)).encode(), "application/json")
                return
            name = path[len(DOWNLOAD_PATH):].split("/")[-1] if path.startswith(DOWNLOAD_PATH) else ""
            file = os.path.join(folder, name)
            if name.startswith("Lexi-v") and name.endswith(".apk") and os.path.isfile(file):
                with open(file, "rb") as f:
                    self.send(200, f.read(), "application/vnd.android.package-archive")
            else:
                self.send(404, b'{"message":"Not Found"}', "application/json")

        def send(self, code, data, kind):
            self.send_response(code)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    cert, key, flags = make_trust(args.state)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = http.server.ThreadingHTTPServer(("", args.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"Release stand-in for {', '.join(HOSTS)} on port {args.port}, serving {folder}")
    print(f"JVM flags: {flags}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
