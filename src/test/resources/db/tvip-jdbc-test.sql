--liquibase formatted sql
--changeset tvip:1
CREATE TABLE tvip_jdbc_item (name VARCHAR(20));
INSERT INTO tvip_jdbc_item VALUES ('liquibase');
