const express = require('express');
const app = express();

app.get('/api/orders/:id', (req, res) => res.json({ id: req.params.id }));
app.post('/api/orders', (req, res) => res.status(201).end());

app.listen(3000);
