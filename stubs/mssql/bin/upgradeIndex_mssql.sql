-- Sample upgrade script of the stand-in install folder (see README).
CREATE INDEX IX_ORDERS_CUSTOMER ON ORDERS (CUSTOMER_ID);
DROP INDEX ORDERS.IX_ORDERS_OLD;
