#!/usr/bin/env python3
"""Stand-in for the hosted model service: a small server for the Responses API, answering with
server-sent events on a port of this machine. It is not a model; it follows the numbered steps
that the task's prompt lists, one tool call per step, and reads the tool outputs it gets back to
know which step comes next. A rejected finish is sent again. Steps:

  N. shell: COMMAND          N. read: PATH          N. image: PATH
  N. plan: STEP; STEP        N. patch: PATH: OLD => NEW
  N. tools: WORD WORD        N. finish: RESULT_JSON
  N. stall                   N. fail: STATUS        N. incomplete: REASON

Once every step is done it answers with a message. Usage is computed from the request's size.
Start: python3 stubs/model_server.py [PORT]   (default 8765; base URL http://127.0.0.1:PORT/v1)
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STEP = re.compile(r"^\s*\d+\.\s*(\w+)(?::\s*(.*))?$")


def steps(request):
    """The (kind, argument) steps listed in the user messages."""
    found = []
    for item in request.get("input", []):
        if item.get("type") == "message" and item.get("role") == "user":
            for part in item.get("content", []):
                for line in part.get("text", "").splitlines():
                    match = STEP.match(line)
                    if match:
                        found.append((match.group(1), match.group(2) or ""))
    return found


def rejected(output):
    return isinstance(output, str) and "finish was rejected" in output


def position(request, plan):
    """The next step: each tool output moves on by one, unless it rejected a finish."""
    at = 0
    for item in request.get("input", []):
        if item.get("type") != "function_call_output" or at >= len(plan):
            continue
        if not (plan[at][0] == "finish" and rejected(item.get("output"))):
            at += 1
    return at


def call(kind, argument, number):
    """The function call for one step."""
    if kind == "shell":
        name, args = "shell_command", {"command": argument}
    elif kind == "read":
        name, args = "read_file", {"path": argument}
    elif kind == "image":
        name, args = "view_image", {"path": argument}
    elif kind == "plan":
        name, args = "update_plan", {"plan": [{"step": s.strip(), "status": "completed"}
                                              for s in argument.split(";") if s.strip()]}
    elif kind == "patch":
        path, change = argument.split(":", 1)
        old, new = change.split("=>", 1)
        patch = "*** Begin Patch\n*** Update File: %s\n@@\n-%s\n+%s\n*** End Patch\n" % (
            path.strip(), old.strip(), new.strip())
        name, args = "apply_patch", {"input": patch}
    elif kind == "tools":
        name, args = "recorder_tools", {"args": argument.split()}
    elif kind == "finish":
        name, args = "recorder_tools", {"args": ["finish", argument]}
    else:
        return message("Unknown step kind: " + kind)
    return {"type": "function_call", "id": "fc_%d" % number, "call_id": "call_%d" % number,
            "name": name, "arguments": json.dumps(args)}


def message(text):
    return {"type": "message", "role": "assistant", "status": "completed",
            "content": [{"type": "output_text", "text": text}]}


def last_output(request):
    outputs = [i.get("output") for i in request.get("input", []) if i.get("type") == "function_call_output"]
    text = outputs[-1] if outputs and isinstance(outputs[-1], str) else ""
    return text.strip().splitlines()[0] if text.strip() else "no text output"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        plan = steps(request)
        at = position(request, plan)
        kind, argument = plan[at] if at < len(plan) else ("done", "")
        if kind == "fail":
            return self.error(int(argument or 500))
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Connection", "close")
        self.end_headers()
        self.event({"type": "response.created", "response": {"status": "in_progress"}})
        if kind == "stall":
            time.sleep(3600)
            return
        if kind == "done":
            items = [message("All %d steps are done. Last tool output: %s" % (len(plan), last_output(request)))]
        else:
            summary = [{"type": "summary_text", "text": "Step %d of %d: %s" % (at + 1, len(plan), kind)}]
            items = [{"type": "reasoning", "summary": summary}]
            if kind != "incomplete":
                items.append(call(kind, argument, at + 1))
        for item in items:
            self.event({"type": "response.output_item.done", "item": item})
        usage = {"input_tokens": len(json.dumps(request.get("input", []))) // 4,
                 "output_tokens": len(json.dumps(items)) // 4}
        if kind == "incomplete":
            self.event({"type": "response.incomplete", "response": {
                "usage": usage, "incomplete_details": {"reason": argument}}})
        else:
            self.event({"type": "response.completed", "response": {"status": "completed", "usage": usage}})
        self.wfile.write(b"data: [DONE]\n\n")

    def event(self, data):
        self.wfile.write(b"data: " + json.dumps(data).encode() + b"\n\n")
        self.wfile.flush()

    def error(self, status):
        body = json.dumps({"error": {"message": "The stand-in model was told to fail with HTTP %d." % status}})
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body.encode())


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("stand-in model server on http://127.0.0.1:%d/v1" % port, flush=True)
    server.serve_forever()
