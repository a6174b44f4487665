"""Stand-in for the music server that the bundled catalogue downloads from, which can't be had
here: serves the short audio files in stubs/music on localhost (port 8765, or the first argument)
with Python's http.server."""
import functools
import http.server
import os
import sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
music = os.path.join(os.path.dirname(os.path.abspath(__file__)), "music")
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=music)
http.server.ThreadingHTTPServer(("localhost", port), handler).serve_forever()
