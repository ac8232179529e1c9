# A bundled asset tree for the start's extraction test.
