#!/usr/bin/python3
# Replacement for the live speech recognition service: a WebSocket server on 127.0.0.1 that
# speaks the module's protocol and recognises raw 16 kHz 16-bit mono PCM with pocketsphinx.
# Usage: stt_server.py PORT TOKEN
import asyncio, json, sys
import websockets
from pocketsphinx import Pocketsphinx

PORT, TOKEN = int(sys.argv[1]), sys.argv[2]


async def handle(ws):
    task_id, dec, in_speech, partial = None, None, False, ''

    async def send(event, output=None, **header):
        header.update(event=event, task_id=task_id)
        await ws.send(json.dumps({'header': header, 'payload': {'output': output or {}}}))

    def hyp():
        return dec.hyp().hypstr if dec.hyp() else ''

    async def result(end):
        text = hyp()
        if text:
            await send('result-generated', {'sentence': {'text': text, 'sentence_end': end}})
        return text

    async for message in ws:
        if isinstance(message, bytes):
            if dec is None:
                continue
            dec.process_raw(message, False, False)
            if in_speech and not dec.get_in_speech():
                dec.end_utt()
                await result(True)
                dec.start_utt()
                partial = ''
            in_speech = dec.get_in_speech()
            if in_speech and partial != hyp():
                partial = await result(False)
            continue
        header = json.loads(message)['header']
        task_id = header['task_id']
        if header['action'] == 'run-task':
            if ws.request_headers.get('Authorization') != 'bearer ' + TOKEN:
                await send('task-failed', error_message='invalid token')
                return await ws.close()
            dec = Pocketsphinx()
            dec.start_utt()
            await send('task-started')
        elif header['action'] == 'finish-task' and dec is not None:
            dec.end_utt()
            await result(True)
            await ws.close()


async def main():
    async with websockets.serve(handle, '127.0.0.1', PORT):
        await asyncio.Future()

asyncio.run(main())
