package com.eldanix.ai.registry;

import java.util.List;

/** Отчёт проверки подключения. */
public record VerifyResult(boolean modelsOk, boolean sampleOk, List<String> models, String error) {}
