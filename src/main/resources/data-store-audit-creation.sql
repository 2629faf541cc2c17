CREATE TABLE IF NOT EXISTS data_store_audit (
    id BIGSERIAL NOT NULL PRIMARY KEY,
    data_store_name VARCHAR(255) NOT NULL,
    action VARCHAR(64) NOT NULL,
    modified_rows INTEGER NOT NULL DEFAULT 0,
    user_name VARCHAR(255),
    modification_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    comment TEXT
);
