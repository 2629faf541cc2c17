package com.zallero.requester.service.automation;

public interface IAutomationJobService {

    void cleanAutomationJobsInPreparingStatus();

    /**
     * Получить или создать job в БД из launch contexta
     * @param fileName имя файла данных с разметкой
     * @param modelType тип модели для создания
     * @param previousJob предыдущая модель (если есть)
     * @return созданная или обновленная модель
     */
    Long verifyAutomationJobRecordStatusAndCreateJobRecordIfNotExist(String fileName, final String modelType, final String previousJob);

    /**
     * Deletes the job's row from the WFML_Job_Data table.
     */
    void removeWFMLJobDataRecord(Long jobId);
}
