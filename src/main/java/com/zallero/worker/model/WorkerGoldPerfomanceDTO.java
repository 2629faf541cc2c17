package com.zallero.worker.model;

/**
 * A row of the workers' gold question performance list.
 */
public class WorkerGoldPerfomanceDTO {
}
