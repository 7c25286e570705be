"""Writes tiny Whisper-shaped ONNX models and tokenizer files for the tests into OUTDIR.

Usage: /usr/bin/python3 make_whisper_models.py OUTDIR (needs the onnx package).
The decoder's logits at a position are 10 * one-hot(NEXT[token]) plus the running sum of
BIAS[token] over the tokens so far: <|startoftranscript|> favours <|de|>, the language token
picks the first word ("grüß" for de, " hello world" for en) and NEXT chains it to <|endoftext|>.
"""
import json
import os
import sys

import numpy as np
from onnx import TensorProto, checker, helper, numpy_helper, save

# Byte-level tokens (GPT-2 byte-to-unicode): "\u00c3\u00bc" is ü, "\u00c3\u0141" is ß, "\u0120" a space.
VOCAB = {"gr": 0, "\u00c3\u00bc": 1, "\u00c3\u0141": 2, "\u0120hello": 3, "\u0120world": 4, "<|endoftext|>": 5}
ADDED = {"<|endoftext|>": 5, "<|startoftranscript|>": 6, "<|en|>": 7, "<|de|>": 8,
         "<|transcribe|>": 9, "<|notimestamps|>": 10}
V = 11
NEXT = {0: 1, 1: 2, 2: 5, 3: 4, 4: 5}
BIAS = {6: {8: 2.0, 7: 1.0}, 7: {3: 5.0}, 8: {0: 5.0}}


def write_model(path, nodes, inputs, outputs, initializers):
    graph = helper.make_graph(nodes, os.path.basename(path), inputs, outputs, initializers)
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    checker.check_model(model)
    save(model, path)


def main(out):
    os.makedirs(out, exist_ok=True)
    # Encoder: the first 4 frames of the features, as [1, 4, 80].
    write_model(os.path.join(out, "encoder_model.onnx"), [
        helper.make_node("Slice", ["input_features", "starts", "ends", "axes"], ["frames"]),
        helper.make_node("Transpose", ["frames"], ["last_hidden_state"], perm=[0, 2, 1]),
    ], [helper.make_tensor_value_info("input_features", TensorProto.FLOAT, [1, 80, 3000])],
        [helper.make_tensor_value_info("last_hidden_state", TensorProto.FLOAT, [1, 4, 80])],
        [numpy_helper.from_array(np.array([v], np.int64), n) for n, v in (("starts", 0), ("ends", 4), ("axes", 2))])

    next_table = np.zeros((V, V), np.float32)
    for token, following in NEXT.items():
        next_table[token, following] = 10.0
    bias = np.zeros((V, V), np.float32)
    for token, scores in BIAS.items():
        for target, score in scores.items():
            bias[token, target] = score
    # Decoder: the encoder states only enter as 0 * their mean, so they are a used input.
    write_model(os.path.join(out, "decoder_model.onnx"), [
        helper.make_node("Gather", ["next_table", "input_ids"], ["next"]),
        helper.make_node("Gather", ["bias", "input_ids"], ["token_bias"]),
        helper.make_node("CumSum", ["token_bias", "seq_axis"], ["running_bias"]),
        helper.make_node("ReduceMean", ["encoder_hidden_states"], ["mean"], keepdims=0),
        helper.make_node("Mul", ["mean", "zero"], ["nothing"]),
        helper.make_node("Add", ["next", "running_bias"], ["sum"]),
        helper.make_node("Add", ["sum", "nothing"], ["logits"]),
    ], [helper.make_tensor_value_info("input_ids", TensorProto.INT64, [1, "n"]),
        helper.make_tensor_value_info("encoder_hidden_states", TensorProto.FLOAT, [1, "frames", "width"])],
        [helper.make_tensor_value_info("logits", TensorProto.FLOAT, [1, "n", V])],
        [numpy_helper.from_array(next_table, "next_table"), numpy_helper.from_array(bias, "bias"),
         numpy_helper.from_array(np.array(1, np.int64), "seq_axis"),
         numpy_helper.from_array(np.array(0, np.float32), "zero")])

    config = {"decoder_start_token_id": 6, "eos_token_id": 5, "no_timestamps_token_id": 10, "max_length": 448,
              "task_to_id": {"transcribe": 9}, "lang_to_id": {"<|en|>": 7, "<|de|>": 8}}
    for name, content in (("vocab.json", VOCAB), ("added_tokens.json", ADDED), ("generation_config.json", config)):
        with open(os.path.join(out, name), "w", encoding="utf-8") as f:
            json.dump(content, f)


if __name__ == "__main__":
    main(sys.argv[1])
