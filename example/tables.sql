create table fruit(id integer primary key, name varchar(40), price numeric(8,2));
create table colour(code varchar(10) primary key, name varchar(40));
insert into fruit values(1, 'Apple', 0.50);
insert into user_change_notification_regs values(101, 'net8://localhost:47632');
insert into user_change_notification_regs values(102, 'plsql://sync_cache');
